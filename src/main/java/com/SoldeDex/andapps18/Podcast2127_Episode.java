/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. On start it binds to AudioService for playback and to AudioCacheService for
 * downloaded files and saved positions, and it registers three local broadcast receivers; onStop
 * undoes all of this. The shown episode is trackIndex within playlist, taken from saved state,
 * from the intent's TRACK_INDEX extra or from the service's own playlist, and loadTrack fills the
 * views from it. Broadcasts from the player, the file downloader and the cache update the seek
 * bar, status text, play/pause buttons and menu items. User actions reach the services through
 * their bound objects or, when not bound, through start intents.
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
 * Most views are looked up lazily and kept in fields, because the controls only exist after
 * onCreate inflates the ViewStub and onStop drops some of the references.
 */
public class Podcast2127_Episode extends AndromoActivity
{
	/**
	 * Item ids for the context menu built in onCreateContextMenu and handled in
	 * onContextItemSelected; addMenuItemIfMissing looks items up by these ids so none is added
	 * twice.
	 */
	static final int DOWNLOAD_AND_PLAY_ID = 11;
	static final int DOWNLOAD_ID = 12;
	static final int CANCEL_DOWNLOAD_ID = 13;
	static final int STREAM_ID = 14;
	static final int PLAY_ID = 15;
	static final int PAUSE_ID = 16;
	static final int STOP_ID = 17;
	static final int REWIND_ID = 18;
	static final int DELETE_ID = 19;

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String TRACK_TAG = "Track";

	/**
	 * Gates the download entries in onPrepareOptionsMenu and the download context entries; nothing
	 * in this class assigns it, so it stays true.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * -1 until onCreate resolves it through ActivityIdResolver; loadTrack passes it to
	 * ActivityIdResolver.getActivityName.
	 */
	int activityId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 before any track is loaded. loadTrack sets it
	 * only to an index for which the playlist returns an item, and every uri lookup through
	 * getCurrentUri depends on it.
	 */
	private int trackIndex = -1;
	/**
	 * Nothing here clears it, so onCreateOptionsMenu always keeps the share item and shows it as
	 * an action.
	 */
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and PLAY_ID; onStart replaces the STREAM default with the saved
	 * preference each time.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Main-thread handler used to post the delayed status refresh after a deletion.
	 */
	private final Handler handler = new Handler();
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Tint for the play and pause icons and the text views; applyThemeColor replaces it with the
	 * theme or swatch colour.
	 */
	private int accentColor = 0xdfffffff;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	/**
	 * Toolbar colour from the swatch, also applied as background to the controls and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Menu items captured in onCreateOptionsMenu so visibility can be changed later from
	 * broadcasts; they are null until the menu exists, so every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Single listener instances so updatePlayPauseButtons can swap the buttons container's click
	 * action between them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * The bound flags are set in the connection callbacks, the start-requested flags as soon as
	 * bindService is called. onStart checks both, so a pending connection is not bound twice, and
	 * onStop unbinds even when the callback has not arrived yet.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStartRequested;
	private boolean cacheServiceBound;
	private boolean cacheStartRequested;
	/**
	 * Service objects taken from the binders; null whenever not connected, so each use is guarded
	 * by a null check.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Playlist shown by this page; the audio connection may replace it with the service's playlist
	 * when they match or when the service playlist was set up by this activity.
	 */
	private Playlist playlist;
	/**
	 * Created and registered in onStart, unregistered and nulled in onStop, so a null field means
	 * the receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Obtain the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity toolbar title
		setToolbarTitle(R.string.Podcast2127_activity_title);

        // Inflate the playback buttons into the stub
        ViewStub buttonStub = (ViewStub) findViewById(R.id.music_controls);
        if(buttonStub!=null)
        {
            // The stub is replaced by the episode controls layout; with View.NO_ID the inflated
            // root keeps the id from its own layout.
            buttonStub.setLayoutResource(R.layout.episode_controls);
            buttonStub.setInflatedId(View.NO_ID);
            View buttons = buttonStub.inflate();
			if(buttons==null)
			{
				// Hides the stub when inflation yields no view.
				buttonStub.setVisibility(View.GONE);
			}
        }
		// The buttons are looked up after the stub is inflated; registering them and the container
		// for the context menu lets a long press open the choices built in onCreateContextMenu.
		if(playButton==null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton!=null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
        if(pauseButton==null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
		if(buttonsView==null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView!=null)
		{
			registerForContextMenu(buttonsView);
		}

		// Obtain this activity id
		if(activityId==-1)
		{
			// Resolved once; a value other than -1 is kept.
			activityId = ActivityIdResolver.getActivityId(this,
				"com.SoldeDex.andapps18.Podcast2127");
		}
		
		// Recover any instance state
		if(savedInstanceState!=null)
		{
			// playlist is only assigned in onStart and later callbacks, so on creation these
			// blocks do not load a track; onStart then loads the restored trackIndex.
			trackIndex = savedInstanceState.getInt(TRACK_TAG);
			if(playlist!=null && trackIndex!=-1)
			{
				loadTrack(trackIndex);
			}
		}
		
		// Check for incoming intent with playlist track index
		if(playlist!=null && trackIndex==-1)
		{
			Intent intent = getIntent();
			if(intent!=null)
			{
				int index = -1;
				// A missing extra leaves -1, which loadTrack ignores when the playlist has no item
				// at that index.
				index = intent.getIntExtra("TRACK_INDEX", index);
				playlist = Podcast2127_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Load ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        // Make phone volume control adjust the correct audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default theme/accent colors
        applyThemeColor(-1);
	}

	@Override
	protected void setContentView()
	{
		// Layout that holds the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the track index is saved; the playlist is fetched again from
		// Podcast2127_PlaylistManager in onStart.
		savedInstanceState.putInt(TRACK_TAG, trackIndex);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2127_activity_title);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blinker before the activity is destroyed; stopBlinking also leaves the time
		// text visible.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Restore playlist if needed
		if(playlist==null)
		{
			// Taken from the shared playlist manager whenever none is held, which covers the first
			// start.
			playlist = Podcast2127_PlaylistManager.getCurrentPlaylist();
		}
		
		// Load track if needed
		if(playlist!=null)
		{
			int index = -1;
			// An index already loaded or restored wins over the intent; the intent's TRACK_INDEX
			// is read only when no track is set yet, and -1 there loads nothing.
			if(trackIndex!=-1)
			{
				index = trackIndex;
				loadTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if(intent!=null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index!=-1)
                    {
                        loadTrack(index);
                    }
				}
			}
		}

        // Get default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service if needed
		if(!audioServiceBound && !audioServiceStartRequested)
		{
			// The flag is set before bindService so a second onStart before the callback does not
			// bind again. The PLAYER_TYPE extra carries 2, the same value the connection writes
			// into the service and the receivers check.
			audioServiceStartRequested = true;
			Intent serviceIntent = new Intent(
				"com.SoldeDex.andapps18.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			serviceIntent.putExtra(
				"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Start/bind to audio cache service if needed
		if(!cacheServiceBound && !cacheStartRequested)
		{
			cacheStartRequested = true;
			Intent serviceIntent = new Intent(
				"com.SoldeDex.andapps18.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while this page is bound.
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
                BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if(cacheServiceBound)
        {
			// When already bound, the same cache file setup that cacheConnection performs on first
			// connect is repeated.
			if(audioCacheService!=null)
			{
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete(
					"Podcast2127_cache.dat");
			}
        }

		// Initialize the audio receiver
		if(audioReceiver==null)
		{
			// Player broadcasts for state, now-playing text, position, track change and error,
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter(
				"com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver!=null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Initialize the download receiver
		if(fileDownloaderReceiver==null)
		{
			// Download progress, completion, cancel and error broadcasts, handled by
			// FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter(
				"com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(
				"com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
			filter.addAction(
				"com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
			filter.addAction(
				"com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver!=null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
					filter);
			}
		}

        // Initialize the audio cache service receiver
        if(audioCacheServiceReceiver==null)
        {
            // Cache broadcasts, handled by AudioCacheServiceReceiver; all of them except LOADED
            // are filtered by the shown track's uri.
            IntentFilter filter = new IntentFilter(
                "com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			filter.addAction(
				"com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver!=null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                    filter);
            }
        }

		// Needed on each start because onStop nulls seekBar. If the audio service is not connected
		// yet it returns early, and audioConnection calls it again after binding.
		initSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Release the audio cache
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from the audio service
		if(audioServiceBound || audioServiceStartRequested)
		{
			// Unbinds whenever a bind was requested, even if the callback never came; clearing
			// both flags lets the next onStart bind again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStartRequested = false;
			audioService = null;
		}

		// Unbind from the audio cache service
		if(cacheServiceBound || cacheStartRequested)
		{
			// The cache service stays started after this, because onStart also called startService
			// for it.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}

		// Release the audio receiver
		if(audioReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Release the file downloader receiver
		if(fileDownloaderReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Release the audio cache receiver
		if(audioCacheServiceReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped so that later lookups through getSeekBar, initSeekBar and setStatusText find the
		// views again; progressRunnable also stops once seekBar is null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		// -1 means no toolbar colour, so the backgrounds are left alone and only the accent is
		// applied.
		if(toolbarColor!=-1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if(musicControls!=null) musicControls.setBackgroundColor(this.toolbarColor);
			LinearLayout episodeHeader =
				(LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader!=null) episodeHeader.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(accentColor);
	}

	private void applyThemeColor(int color)
	{
		// -1 asks for the text colour of the toolbar theme; if the attribute does not resolve (0),
		// the previous accentColor is kept and reapplied.
		if(color==-1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
			if(themeResId!=0)
			{
				color = ThemeUtils.getTextColor(
					ThemeUtils.getThemeColor(this, themeResId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		// The play and pause buttons are ImageButtons, which are ImageViews, so the colour filter
		// tints their icons with SRC_IN.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if(playImage!=null)
		{
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if(pauseImage!=null)
		{
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime!=null)
		{
			currentTime.setTextColor(accentColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if(status!=null)
		{
			status.setTextColor(accentColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime!=null)
		{
			totalTime.setTextColor(accentColor);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if(track!=null)
		{
			track.setTextColor(accentColor);
		}
		TextView date = (TextView) findViewById(R.id.date_text);
		if(date!=null)
		{
			date.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is delegated to the shared ParentChecker with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent!=null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent.
			// A null current playlist keeps the old one, and a missing TRACK_INDEX leaves the
			// shown track unchanged.
			setIntent(intent);
			Playlist newPlaylist = Podcast2127_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist!=null)
			{
				playlist = newPlaylist;
			}
			int index = -1;
			index = intent.getIntExtra("TRACK_INDEX", index);
			if(index!=-1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}

			case R.id.rewind:
			{
				// Acts only when the service holds this playlist. The saved cache position is
				// cleared for the playlist's current item, while the bar is reset only if the
				// service's track is the one on screen.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService!=null && playlist!=null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem!=null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if(getSeekBar()!=null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			case R.id.stop:
			{
				if(isPlaylistActive())
				{
					// Stop is sent as a start intent rather than through the bound object.
					Intent serviceIntent = new Intent(
						"com.SoldeDex.andapps18.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.goto_current_track:
			{
				Toast toast;
				if(playlist!=null)
				{
					// Jumps the page to the playlist's current index; -1 means nothing is current,
					// and a toast says so instead.
					int index = playlist.getCurrentIndex();
					if(index!=-1)
					{
						loadTrack(index);
						return true;
					}
					else
					{
						toast = Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG);
					}
				}
				else
				{
					toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				}
				toast.show();
				return true;
			}

			case R.id.download:
			{
				// Uses the bound cache service when available; otherwise the same download is
				// requested by a start intent with AUTOPLAY false.
				if(audioCacheService!=null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					// Start async service
					Intent serviceIntent = new Intent(
						"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra(
						"com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra(
						"com.SoldeDex.andapps18.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.delete:
			{
				if(audioCacheService!=null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent serviceIntent = new Intent(
						"com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra(
						"com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				// Cancel works only through the bound service; without it the selection does
				// nothing.
				if(audioCacheService!=null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}

			case R.id.share:
			{
				// Get item info
				String displayName = getTitle().toString();
				if(playlist!=null)
				{
					String shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem!=null)
					{
						shareText = audioItem.title;
						String author = audioItem.author;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasAuthor = author!=null && author.length()>0;
						boolean hasAlbum = album!=null && album.length()>0;
						boolean hasPubDate = pubDate!=null &&
							pubDate.length()>0;
						// Builds "title (author, album, date) uri" from whichever parts are
						// non-empty. With author A, no album and a parseable date, it gives "T (A,
						// d) uri", where d is the abbreviated date. A date that DateParser cannot
						// read is left out.
						if(hasAuthor || hasAlbum || hasPubDate)
						{
							shareText += " (";
							if(hasAuthor)
							{
								shareText += author;
								if(hasAlbum)
								{
									shareText += ", "+album;
								}
								if(hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if(date!=null)
									{
										shareText += ", "+DateUtils.formatDateTime(
											this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasAlbum)
							{
								shareText += album;
								if(hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if(date!=null)
									{
										shareText += ", "+DateUtils.formatDateTime(
											this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasPubDate)
							{
								Date date = DateParser.parse(pubDate);
								if(date!=null)
								{
									shareText += DateUtils.formatDateTime(
										this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " "+audioItem.uri;
					}
					displayName = shareText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The assembled text is inserted into the listening_to string and sent as plain
				// text to any app that accepts ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, displayName));
				startActivity(shareIntent);
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Items are kept so refreshMenuItems and updateGotoItemVisibility can change them outside
		// the menu callbacks.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem!=null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem!=null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoCurrentTrackItem!=null)
		{
			// Go-to-current shows only when the service holds this playlist, the playlist has a
			// current track and that track is not the one on screen. With the current track at 3,
			// a page on track 5 shows it and a page on 3 hides it.
			if(playlist!=null && audioService!=null)
			{
				boolean playlistActive =
					playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean enabled = playlistActive && currentIndex!=-1 &&
					currentIndex!=trackIndex;
				gotoCurrentTrackItem.setVisible(enabled);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// For a remote item that is not downloaded, Download shows unless the item is queued,
		// downloading or playing, and Cancel shows while it is queued or downloading. Delete shows
		// only for a downloaded remote item. Without the cache service or a playlist all three are
		// hidden.
		if(downloadsEnabled && audioCacheService!=null && playlist!=null)
		{
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = audioItem!=null &&
				audioItem.isRemote() && !audioCacheService.isDownloaded(uri);
			if(downloadItem!=null)
			{
				downloadItem.setVisible(
					downloadable && isCurrentItemDownloadable(uri));
			}
			if(cancelDownloadItem!=null)
			{
				cancelDownloadItem.setVisible(
					downloadable && isQueuedOrDownloading(uri));
			}
			if(deleteItem!=null)
			{
				deleteItem.setVisible(audioItem!=null && audioItem.isRemote() &&
					audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if(downloadItem!=null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem!=null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem!=null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case DOWNLOAD_AND_PLAY_ID:
			{
				// A pending play intent for this track is built with a fresh id from IdGenerator
				// and handed over with an autoplay download request, either directly or inside a
				// start intent.
				if(playlist!=null)
				{
					AudioItem audioItem =  playlist.getItem(trackIndex);
					if(audioItem!=null)
					{
						int ticket = IdGenerator.nextId();
						PendingIntent intent =
							Podcast2127.pendingPlayIntent(this, playlist,
								trackIndex, audioItem.title, ticket);
						if(audioCacheService!=null)
						{
							audioCacheService.download(
								getCurrentUri(), false, true, intent);
						}
						else
						{
							// Start async service
							Intent serviceIntent = new Intent(
								"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							serviceIntent.putExtra(
								"com.SoldeDex.andapps18.extra.FROM_URI",
								getCurrentUri());
							serviceIntent.putExtra(
								"com.SoldeDex.andapps18.extra.AUTOPLAY", true);
							serviceIntent.putExtra(
								"com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT",
								intent);
							startService(serviceIntent);
						}
						// Leaves the switch for the shared tail; with no item at trackIndex the
						// case returns true at once.
						break;
					}
				}
				return true;
			}
			case DOWNLOAD_ID:
			{
				if(audioCacheService!=null)
				{
					audioCacheService.download(getCurrentUri(), false);
					return true;
				}
				// Start async service
				Intent serviceIntent = new Intent(
					"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.AUTOPLAY", false);
				startService(serviceIntent);
				return true;
			}
			case CANCEL_DOWNLOAD_ID:
			{
				if(audioCacheService!=null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case STREAM_ID:
			{
				// STREAM_ID always streams, whatever playMode is; PLAY_ID below uses the saved
				// default.
				playTrack(PlayerType.STREAM);
				break;
			}
			case PLAY_ID:
			{
				playTrack(playMode);
				break;
			}
			case PAUSE_ID:
			{
				// Pause only applies when the service's track is the one shown.
				if(isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;
			}
			case STOP_ID:
			{
				if(isPlaylistActive())
				{
					Intent serviceIntent = new Intent(
						"com.SoldeDex.andapps18.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}
			case REWIND_ID:
			{
				// Same steps as the rewind item in the options menu.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService!=null && playlist!=null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem!=null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if(getSeekBar()!=null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case DELETE_ID:
			{
				if(audioCacheService!=null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
					return true;
				}
				Intent serviceIntent = new Intent(
					"com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
				startService(serviceIntent);
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Reached only from STREAM_ID, PLAY_ID and DOWNLOAD_AND_PLAY_ID with an item, the cases
		// that break instead of returning.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries depend on cache state: a remote item that is not downloaded gets download,
		// cancel, stream, pause and stop choices, and any other item gets play, pause and stop.
		// Rewind and delete are checked in both cases, and nothing is added without both the cache
		// service and a playlist.
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu==null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(audioCacheService!=null && playlist!=null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem!=null && audioItem.isRemote() &&
				!audioCacheService.isDownloaded(getCurrentUri()))
			{
				if(downloadsEnabled && isCurrentItemDownloadable(getCurrentUri()))
				{
					addMenuItemIfMissing(
						menu, DOWNLOAD_AND_PLAY_ID,
						R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, DOWNLOAD_ID,
						R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItemIfMissing(
						menu, CANCEL_DOWNLOAD_ID,
						R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean enabled = false;
				if(audioCacheService!=null)
				{
					CacheStatus status = audioCacheService.getStatus(uri);
					// Stream is offered only when the cache reports none of streaming,
					// downloading, downloaded, playing or paused for this uri.
					enabled = status!=CacheStatus.STREAMING &&
						status!=CacheStatus.DOWNLOADING &&
						status!=CacheStatus.DOWNLOADED &&
						status!=CacheStatus.PLAYING &&
						status!=CacheStatus.PAUSED;
				}
				if(enabled)
				{
					addMenuItemIfMissing(menu, STREAM_ID,
						R.string.audio_context_menu_stream);
				}
				// Pause requires the service to be playing this exact track, while stop also
				// accepts a paused one.
				if(isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, PAUSE_ID,
						R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackActive() && (audioService.isPlaying() ||
					audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, STOP_ID,
						R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if(audioService==null)
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(
							menu, PLAY_ID, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// With a connected service, Play is offered unless this track is the one
					// currently playing.
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(
							menu, PLAY_ID, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, PAUSE_ID,
							R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() ||
						audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, STOP_ID,
							R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only once the seek bar has moved past 0.
			if(seekBar!=null && seekBar.getProgress()>0)
			{
				addMenuItemIfMissing(menu, REWIND_ID,
					R.string.audio_context_menu_rewind);
			}
			if(audioCacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItemIfMissing(menu, DELETE_ID,
					R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItemIfMissing(
		ContextMenu menu, int itemId, int titleResId)
	{
		// The id lookup keeps an entry from appearing twice when the menu already has it.
		if(menu.findItem(itemId)==null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads ads into the same container as onCreate when the base class asks for a delayed
		// load.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private SeekBar getSeekBar()
	{
		// Lazy lookup that refills the field after onStop nulls it. It returns null when the
		// layout has no seek bar, and callers check that before touching the seekBar field.
		if(seekBar==null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeText==null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText!=null)
		{
			totalTimeText.setText(text);
		}
	}

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(
    		ComponentName className, IBinder service)
        {
            // Obtain the audio service object
            audioService = (AudioService)
				((ServiceBinder) service).serviceReference.get();
			// If the binder's reference gives no service, the connection is left unflagged and
			// nothing else happens.
			if(audioService==null) return;
            audioServiceBound = true;
			// Position and duration can now be read from the service, so the bar is set up again.
			initSeekBar();
			if(playlist!=null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist takes this one. A matching one replaces the local
				// copy, so both sides share its state. A different one is replaced only when it is
				// not preparing, playing or paused, which leaves running playback of another
				// playlist alone.
				if(servicePlaylist==null || servicePlaylist.size()==0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						// Replace the service playlist unless it is in use
						PlayerState state = servicePlaylist.playerState;
						if(state!=PlayerState.Preparing &&
							state!=PlayerState.Playing &&
							state!=PlayerState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Menu visibility depends on the service, so the menu is rebuilt.
				supportInvalidateOptionsMenu();
				// If the service is paused on this very track, the time text stops blinking and
				// stays visible.
				if(audioService!=null &&
					playlist.getCurrentIndex()==trackIndex &&
					audioService.state==PlayerState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if(audioItem!=null &&
						audioItem.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// Without a local playlist, the service's playlist is adopted when its player type
				// is 2 and it was set up by this activity class. The class is matched by full name
				// or by the stored class-name fragment, and the page then shows the playlist's
				// current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist!=null && servicePlaylist.size()>0 &&
					audioService.getPlayerType()==2)
				{
					String thisClassName =
						Podcast2127_Episode.this.getClass().getName();
					if(thisClassName.equals(servicePlaylist.activityClassName) ||
						thisClassName.contains(
							servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
        }
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioServiceStartRequested stays set, so onStart
            // will not bind again, while onStop still unbinds.
            audioServiceBound = false;
			audioService = null;
        }
    };

    /**
     * The cache files are loaded before any status is read. The saved seek position is restored
     * only when the service has not prepared this track, because then initSeekBar shows the live position
     * instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(
			ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)
				((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if(audioCacheService!=null)
			{
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete(
					"Podcast2127_cache.dat");
				if(playlist!=null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem!=null)
					{
						refreshStatusFor(audioItem.uri);
						boolean currentTrack = false;
						if(audioService!=null)
						{
							currentTrack = audioService.isPrepared() &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex==trackIndex;
						}
						if(!currentTrack)
						{
							restoreSeekPosition(audioItem.uri);
						}
					}
					// The menu is refreshed once the cache can answer download status for the
					// shown track.
					refreshMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Returns 0 without a seek bar, so a play request then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		return getSeekBar()!=null ? seekBar.getProgress() : 0;
	}

	/**
	 * Only a positive saved position changes the bar; 0 or no entry leaves the shown progress as
	 * it is.
	 */
	private void restoreSeekPosition(String uri)
	{
		if(audioCacheService!=null)
		{
			int seekPosition = audioCacheService.getProgress(uri);
			if(seekPosition>0)
			{
				if(getSeekBar()!=null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
		}
	}

	/**
	 * Starts the service so playback outlives the binding, then binds if not yet bound. The bar is
	 * set up here only when already bound, because a new binding calls initSeekBar from
	 * audioConnection.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);
		if(!audioServiceBound)
		{
			audioServiceStartRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			return;
		}
		initSeekBar();
	}

	private void initSeekBar()
	{
		// Always looks the seek bar up again, replacing any cached reference.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if(seekBar==null || audioService==null) return;
		boolean currentTrack = false;
		if(playlist!=null)
		{
			currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex==trackIndex;
		}
		// When the service has prepared this track, the bar follows the live duration and
		// position. For example, 90000 ms duration and 30500 ms position give max 90000 and
		// progress 30500, labelled by TimeFormatter.formatMillis. Otherwise the bar shows the
		// position saved in the cache, or 0.
		if(audioService.isPrepared() && currentTrack)
		{
			seekBar.setMax(audioService.getDuration());
			String currentTime;
			int seek = audioService.getPosition();
			if(seek>0)
			{
				seekBar.setProgress(seek);
				currentTime = TimeFormatter.formatMillis(seek);
			}
			else
			{
				seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTimeText(currentTime);
			String totalTime = "0:00";
			int duration = audioService.getDuration();
			if(duration>0) totalTime = TimeFormatter.formatMillis(duration);
			setTotalTimeText(totalTime);
			if(audioService.isPlaying())
			{
				// Starts the one-second refresh loop of progressRunnable, but only while playing.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			AudioItem audioItem =
				playlist!=null ? playlist.getItem(trackIndex) : null;
			if(audioCacheService!=null && audioItem!=null)
			{
				int seekPosition = audioCacheService.getProgress(audioItem.uri);
				String currentTime;	
				if(seekPosition>0)
				{
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.formatMillis(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		// Set again on each call, replacing the previous listener.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onProgressChanged(
					SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only if it is on this track, but the
					// label and the cached position are updated for the shown track either way, so
					// a later play starts there through getSeekProgress.
					if(fromUser && audioService!=null)
					{
						boolean currentTrack = false;
						if(playlist!=null)
						{
							currentTrack =
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex==trackIndex;
						}
						if(currentTrack)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatMillis(progress));

						// Save position in local cache
						if(audioCacheService!=null)
						{
							audioCacheService.setProgress(
								getCurrentUri(), progress);
						}
					}
				}
			});
		boolean playing = false;
		// The pause button shows only while the service is playing this track.
		if(audioService.isPlaying() && currentTrack)
		{
			playing = true;
		}
		updatePlayPauseButtons(playing);
	}

	/**
	 * True when the service holds this same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService!=null && playlist!=null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Like isPlaylistActive, and the service's track index must also be the shown one.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService!=null && playlist!=null &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentTrackIndex==trackIndex;
	}

	/**
	 * Uses the playlist's own current index without asking the service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist!=null && playlist.getCurrentIndex()==trackIndex;
	}

	/**
	 * Puts the bar and the time label back to the start.
	 */
	private void resetProgress()
	{
		if(seekBar==null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar!=null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			// The loop ends when the bar is gone after onStop, the service is disconnected, or it
			// is neither playing nor paused.
			if(seekBar==null || audioService==null ||
				(!audioService.isPlaying() && !audioService.isPaused()))
			{
				return;
			}

			// Update current time text
			boolean currentTrack = false;
			if(playlist!=null)
			{
				currentTrack =
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentTrackIndex==trackIndex;
			}
			// When another track is playing, the bar is left alone but the loop keeps running.
			if(currentTrack)
			{
				int seek = audioService.getPosition();
				if(seek>0)
				{
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.formatMillis(seek));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			// Re-post the runnable
			if(audioService.isPlaying())
			{
				// Re-posts every 1000 ms only while playing; a pause ends the loop, and
				// initSeekBar restarts it on the next Playing state.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Handles player broadcasts; LocalBroadcastManager delivers them on the main thread, so views
	 * are updated directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();
			if("com.SoldeDex.andapps18.broadcast.STATE_CHANGED"
				.equals(broadcast))
			{
				String state = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.STATE");
				int audioType = intent.getIntExtra(
					"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra(
					"com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				// State changes are applied only for player type 2, and only when the broadcast
				// item is both the playlist's current item and this page's track. Any other item
				// resets the bar, shows the play button and sets the time text blinking.
				if(audioType==2 && playlist!=null &&
					audioItem!=null &&
					playlist.getCurrentIndex()==trackIndex &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// PlayerState.valueOf throws if the STATE extra is null or not a constant
					// name.
					updatePlayerState(PlayerState.valueOf(state));
					if(PlayerState.valueOf(state)==PlayerState.Playing)
					{
						updateGotoItemVisibility();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED"
				.equals(broadcast))
			{
				String uri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FILE");
				// Position updates for other files are ignored. Matching ones move the bar and are
				// saved to the cache, so the position survives leaving the page.
				if(isCurrentItem(uri))
				{
					int seek = intent.getIntExtra(
						"com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					if(getSeekBar()!=null)
					{
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.formatMillis(seek));
					}
					// Save position in local cache
					if(audioCacheService!=null)
					{
						audioCacheService.setProgress(uri, seek);
					}
				}
			}
			else if("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(broadcast))
			{
			}
			else if("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED"
				.equals(broadcast))
			{
				// New track
				int trackIndex = intent.getIntExtra(
					"com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field. Only a change of track in this page's
				// playlist reloads the page. A missing extra gives -1, which loadTrack ignores when
				// the playlist has no item there.
				if(trackIndex!=Podcast2127_Episode.this.trackIndex && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}
			else if("com.SoldeDex.andapps18.broadcast.ERROR"
				.equals(broadcast))
			{
				// The error status is shown only while the service is connected.
				if(audioService!=null)
				{
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	private void startBlinking()
	{
		// Needs currentTimeText, which setCurrentTimeText looks up lazily, so before the first
		// time update the blinker is not started.
		if(blinker!=null && currentTimeText!=null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves the time text visible whatever phase the blinker stopped in.
	 */
	private void stopBlinking()
	{
		if(blinker!=null)
		{
			blinker.stop();
		}
		if(currentTimeText!=null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the time text between visible and invisible and toggles blinkState for the
	 * next run.
	 */
	private Blinker blinker = new Blinker(
		new Runnable()
		{
			@Override
			public void run()
			{
				if(currentTimeText!=null)
				{
					currentTimeText.setVisibility(blinkState ?
						View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});
	private boolean blinkState;

	/**
	 * The bar hides once progress reaches max: 512 of 2048 stays visible, and 2048 of 2048 hides
	 * it.
	 */
	private void showDownloadProgress(int progress, int max)
	{
		if(downloadProgress==null)
		{
			downloadProgress =
				(ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress!=null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(
				progress<max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles file downloader broadcasts only when their FROM_URI matches the shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS"
				.equals(action))
			{
				String targetUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(targetUri!=null && targetUri.length()>0 &&
					targetUri.equals(getCurrentUri()))
				{
					long downloaded = intent.getLongExtra(
						"com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
						"com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
					// With a known total, the status gets formatted progress text and the bar gets
					// kilobyte values; with a total of 0 only the downloaded byte count is shown
					// and the bar is left unchanged.
					if(total>0)
					{
						showStatusMessage(TimeFormatter.formatProgress(
							context, downloaded, total,
							context.getString(
							R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(
							TimeFormatter.toKilobytes(downloaded),
							TimeFormatter.toKilobytes(total));
					}
					else
					{
						showStatusMessage(TimeFormatter.formatBytes(context, downloaded,
							context.getString(R.string.downloading_x_bytesize)));
					}
					refreshMenuItems();
				}
			}
			else if("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED"
				.equals(action))
			{
				String targetUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(targetUri!=null && targetUri.length()>0 &&
					targetUri.equals(getCurrentUri()))
				{
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
			else if("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR"
				.equals(action))
			{
				String targetUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(targetUri!=null && targetUri.length()>0 &&
					targetUri.equals(getCurrentUri()))
				{
					String message = intent.getStringExtra(
						"com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					// A non-empty message is shown through error_message; otherwise the generic
					// ERROR label is used.
					if(message!=null && message.length()>0)
					{
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts; every action but LOADED is matched against the shown track's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED"
				.equals(action))
			{
				String filename = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FILENAME");
				if(filename!=null)
				{
					// Only loads of the shared cache file or this activity's own file refresh the
					// menu.
					if(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast2127_cache.dat"))
					{
						refreshMenuItems();
					}
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					refreshMenuItems();
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED"
				.equals(action) ||
				"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					refreshMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					// Unless the audio service is on this track the position is -1 and only the
					// status is stored. Otherwise the status is recorded together with the current
					// playback position.
					if(audioCacheService!=null && playlist!=null)
					{
						int position = -1;
						if(isCurrentTrackActive())
						{
							position = audioService.getPosition();
						}
						if(position!=-1)
						{
							audioCacheService.setProgress(
								fromUri, position, CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(
								fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					showStatusMessage(
						context.getString(R.string.status_deleted));

					// Delay setting status message with play/pause status
					if(handler!=null)
					{
						// The deleted message stays for 4500 ms, then gives way to the player's
						// state, or to the cache status when the player is idle or not connected.
						handler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									if(audioService!=null)
									{
										if(audioService.isPlaying())
										{
											setStatusText(CacheStatus.PLAYING);
										}
										else if(audioService.isPaused())
										{
											setStatusText(CacheStatus.PAUSED);
										}
										else
										{
											if(audioCacheService!=null)
											{
												setStatusText(
													audioCacheService.getStatus(
													getCurrentUri()));
											}
										}
									}
									else
									{
										if(audioCacheService!=null)
										{
											setStatusText(
												audioCacheService.getStatus(
												getCurrentUri()));
										}
									}
									refreshMenuItems();
								}
							}, 4500);
					}
					Toast.makeText(Podcast2127_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					setStatusText(CacheStatus.CANCELLED);
					refreshMenuItems();
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					String message = intent.getStringExtra(
						"com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					if(message!=null && message.length()>0)
					{
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					refreshMenuItems();
				}
			}
			else if("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.SoldeDex.andapps18.extra.FILE");
				if(fromUri!=null && fromUri.length()>0 &&
					fromUri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra(
						"com.SoldeDex.andapps18.extra.STATUS");
					if(status!=null)
					{
						// CacheStatus.valueOf throws for a name that is not a constant; a null
						// status is skipped.
						setStatusText(CacheStatus.valueOf(status));
						refreshMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Makes index the shown track and refreshes every view from its item, then aligns status, bar,
	 * menu and buttons with the cache and the service.
	 */
	private void loadTrack(int index)
	{
		// An index with no item leaves trackIndex and the views unchanged, so -1 or an index out
		// of range is harmless.
		if(playlist==null) return;
		AudioItem audioItem = playlist.getItem(index);
		if(audioItem==null) return;
		trackIndex = index;
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		if(audioItem.date!=null && audioItem.date.length()>0)
		{
			// A parseable date is shown relative to now at minute resolution in abbreviated form;
			// an unparseable one is shown as the raw string.
			Date d = DateParser.parse(audioItem.date);
			Date now = new Date();
			if(d!=null)
			{
				date = DateUtils.getRelativeTimeSpanString(d.getTime(),
					now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE |
					DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			}
			else
			{
				date = audioItem.date;
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if(titleText!=null)
		{
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		String trackTitle = "";
		if(trackIndex!=-1 && playlist!=null)
		{
			// Shown 1-based with x_of_y: index 0 of 12 tracks passes the arguments 1 and 12.
			trackTitle = getString(R.string.x_of_y,
				trackIndex + 1, playlist.size());
			if(trackText!=null)
			{
				trackText.setText(trackTitle);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if(trackText!=null)
		{
			trackText.setVisibility(View.GONE);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if(date!=null && date.length()>0)
		{
			if(dateText!=null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if(dateText!=null)
		{
			dateText.setVisibility(View.GONE);
		}
		TextView descriptionText =
			(TextView) findViewById(R.id.description_text);
		if(descriptionText!=null)
		{
			// A null description falls back to no_description; an empty one is shown as it is.
			descriptionText.setText(description!=null ? description :
				getString(R.string.no_description));
		}
		String headerText = "";
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artist = (TextView) findViewById(R.id.artist_text);
		// headerText is empty here, so the artist heading, line and text are hidden for every
		// track.
		if(headerText.length()>0)
		{
			if(artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
			if(artistLine!=null) artistLine.setVisibility(View.VISIBLE);
			if(artist!=null)
			{
				artist.setText(headerText);
				artist.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading!=null) artistHeading.setVisibility(View.GONE);
			if(artistLine!=null) artistLine.setVisibility(View.GONE);
			if(artist!=null) artist.setVisibility(View.GONE);
		}
		String uri = audioItem.uri;
		refreshStatusFor(uri);
		// The download bar stays only while the cache reports DOWNLOADING for this uri.
		CacheStatus status = getDownloadStatus(uri);
		if(status!=CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		// Duration is in seconds while the bar works in milliseconds: 1800 s sets max 1800000.
		if(audioItem.duration>0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			if(getSeekBar()!=null)
			{
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Order matters. The saved position is shown first, then syncWithService may replace it
		// with the live position while playing, or reset it to 0 when the player is stopped.
		restoreSeekPosition(uri);
		updateGotoItemVisibility();
		refreshMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();
		StringBuilder builder = new StringBuilder();
		builder.append("Podcast (");
		builder.append(ActivityIdResolver.getActivityName(this, activityId));
		builder.append(")");
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache status. Only items whose
	 * visibility differs are changed, and the menu is invalidated once if any did, so repeated
	 * progress broadcasts rebuild it only on a real change.
	 */
	private void refreshMenuItems()
	{
		// Get the current track downloaded status
		boolean invalidate = false;
		if(audioCacheService!=null && playlist!=null)
		{
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable =
				audioItem!=null && audioItem.isRemote() &&
				!audioCacheService.isDownloaded(uri);
			if(downloadItem!=null)
			{
				boolean visible = downloadItem.isVisible();
				boolean required = downloadable && isCurrentItemDownloadable(uri);
				if(visible!=required)
				{
					downloadItem.setVisible(required);
					invalidate = true;
				}
			}
			if(cancelDownloadItem!=null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean required = downloadable && isDownloading(uri);
				if(visible!=required)
				{
					cancelDownloadItem.setVisible(required);
					invalidate = true;
				}
			}
			if(deleteItem!=null)
			{
				boolean visible = deleteItem.isVisible();
				boolean required = audioItem!=null && audioItem.isRemote() &&
					audioCacheService.isDownloaded(getCurrentUri());
				if(visible!=required)
				{
					deleteItem.setVisible(required);
					invalidate = true;
				}
			}
		}
		else
		{
			if(downloadItem!=null)
			{
				if(downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if(cancelDownloadItem!=null)
			{
				if(cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if(deleteItem!=null)
			{
				if(deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if(invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String uri)
	{
		if(audioCacheService==null) return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return status==CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if(audioCacheService==null) return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return status==CacheStatus.QUEUED ||
			status==CacheStatus.DOWNLOADING;
	}

	/**
	 * Allows a download in any status except queued, downloading, downloaded or playing, so NONE,
	 * ERROR and CANCELLED items can be downloaded again.
	 */
	private boolean isCurrentItemDownloadable(String uri)
	{
		if(audioCacheService==null) return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return status!=CacheStatus.QUEUED &&
			status!=CacheStatus.DOWNLOADING &&
			status!=CacheStatus.DOWNLOADED &&
			status!=CacheStatus.PLAYING;
	}

	/**
	 * Rejects null and empty uris before comparing with the shown track's uri.
	 */
	private boolean isCurrentItem(String uri)
	{
		return uri!=null && uri.length()>0 && uri.equals(getCurrentUri());
	}

	/**
	 * Applies the same rule as onPrepareOptionsMenu to the go-to item, and invalidates the menu
	 * only when its visibility changes.
	 */
	private void updateGotoItemVisibility()
	{
		if(gotoCurrentTrackItem!=null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean required = audioService!=null && trackIndex!=-1 &&
				isPlaylistActive() && !isCurrentTrack();
			if(visible!=required)
			{
				gotoCurrentTrackItem.setVisible(required);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeText==null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeText!=null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Returns an empty string, never null, when no track is loaded, so callers can compare it with
	 * equals safely.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if(playlist!=null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem!=null)
			{
				uri = audioItem.uri;
			}
		}
		return uri;
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress==null)
		{
			downloadProgress =
				(ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress!=null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void refreshStatusFor(String uri)
	{
		if(audioCacheService!=null)
		{
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * STOPPED and READY clear the text; any other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setStatusText(CacheStatus status)
	{
		if(statusText==null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText!=null)
		{
			if(status==CacheStatus.STOPPED || status==CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatusMessage(String message)
	{
		if(statusText==null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText!=null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * NONE when the cache service is not connected.
	 */
	private CacheStatus getDownloadStatus(String uri)
	{
		// Calculate local download status
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService!=null)
		{
			status = audioCacheService.getStatus(uri);
		}
		return status;
	}

	private void pausePlayback()
	{
		if(audioService!=null && playlist!=null)
		{
			// Pauses only when the service is on this track; the cache is marked PAUSED first,
			// then the pause request goes out as a start intent.
			boolean currentTrack = playlist.isSameAs(
				audioService.getPlaylist()) && audioService.currentTrackIndex==trackIndex;
			if(currentTrack)
			{
				if(audioCacheService!=null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent serviceIntent = new Intent(
					"com.SoldeDex.andapps18.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		if(playButton==null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(pauseButton==null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsView==null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView!=null)
		{
			// A tap on the buttons container triggers whichever action the visible button stands
			// for: pause while playing, play otherwise.
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if(playButton!=null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton!=null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlayerState(PlayerState state)
	{
		// Playing and Stopped take the cache's own status and fall back to PLAYING or STOPPED when
		// the cache reports NONE, while Paused is always PAUSED. Preparing starts blinking and
		// shows buffering for a remote track that is not downloaded.
		updatePlayPauseButtons(state==PlayerState.Playing);
		CacheStatus downloadStatus;
		if(state==PlayerState.Playing)
		{
			initSeekBar();
			startBlinking();

			// Calculate new download status
			downloadStatus = resolveCacheStatus(getCurrentUri(),
				CacheStatus.PLAYING);
		}
		else if(state==PlayerState.Paused)
		{
			stopBlinking();
			downloadStatus = CacheStatus.PAUSED;
		}
		else if(state==PlayerState.Stopped)
		{
			resetProgress();
			startBlinking();

			// Calculate new download status
			downloadStatus = resolveCacheStatus(getCurrentUri(),
				CacheStatus.STOPPED);
		}
		else
		{
			if(state==PlayerState.Preparing)
			{
				startBlinking();
				if(playlist!=null)
				{
					AudioItem nextItem = playlist.getItem(trackIndex);
					if(nextItem!=null && nextItem.isRemote() &&
						(audioCacheService==null ||
						!audioCacheService.isDownloaded(nextItem.uri)))
					{
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
			// Returns before setStatusText because downloadStatus has no value on this path.
			return;
		}
		setStatusText(downloadStatus);
	}

	/**
	 * Same mapping as updatePlayerState, but the state is read from the bound service rather than
	 * a broadcast; does nothing when not connected.
	 */
	private void syncWithService()
	{
		if(audioService!=null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			PlayerState state = audioService.getState();
			CacheStatus downloadStatus;
			if(state==PlayerState.Playing)
			{
				initSeekBar();
				startBlinking();

				// Calculate new download status
				downloadStatus = resolveCacheStatus(getCurrentUri(),
					CacheStatus.PLAYING);
			}
			else if(state==PlayerState.Paused)
			{
				stopBlinking();
				downloadStatus = CacheStatus.PAUSED;
			}
			else if(state==PlayerState.Stopped)
			{
				resetProgress();
				startBlinking();

				// Calculate new download status
				downloadStatus = resolveCacheStatus(getCurrentUri(),
					CacheStatus.STOPPED);
			}
			else
			{
				if(state==PlayerState.Preparing)
				{
					startBlinking();
					if(playlist!=null)
					{
						AudioItem nextItem =
							playlist.getItem(trackIndex);
						if(nextItem!=null && nextItem.isRemote())
						{
							if(audioCacheService==null ||
								!audioCacheService.isDownloaded(nextItem.uri))
							{
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}
			setStatusText(downloadStatus);
		}
	}

	/**
	 * If the cache reports DOWNLOADED while playing, DOWNLOADED is shown; if it reports NONE, the
	 * fallback such as PLAYING is shown.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback)
	{
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService!=null)
		{
			status = audioCacheService.getStatus(uri);
		}
		if(status!=CacheStatus.NONE)
		{
			return status;
		}
		return fallback;
	}

	private void playTrack(PlayerType playerType)
	{
		// Needs a valid index. The TRACK_INDEX sent with PLAY is an index into this playlist, so
		// the bound service is given this playlist, player type 2 and autoplay first.
		if(playlist==null || !playlist.isValidIndex(trackIndex)) return;
		if(audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem==null) return;
		// Local files and assets play directly. Remote items play a downloaded copy when one
		// exists, stream when asked to, or else are downloaded first with a pending intent that
		// plays them afterwards. Live streams and items that are neither local nor remote return
		// without action.
		if(!audioItem.isLocalFile() && !audioItem.isAsset())
		{
			if(audioItem.isLiveStream() || !audioItem.isRemote()) return;
			if(audioCacheService==null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
				return;
			}
			if(audioCacheService.isDownloaded(audioItem.uri))
			{
				// Play the downloaded copy
				Intent serviceIntent = new Intent(
					"com.SoldeDex.andapps18.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekProgress();
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
				// The start position is the seek bar's value, so a position chosen while not
				// playing is used, and it is also saved to the cache.
				audioCacheService.setProgress(audioItem.uri, seekPosition);
				// The status shows STREAMING only if the service is already streaming this same
				// item, otherwise PLAYING.
				setStatusText(audioService!=null &&
					isCurrentItem(audioService.getCurrentItem().uri) &&
					audioService.isStreaming() ?
					CacheStatus.STREAMING : CacheStatus.PLAYING);
				startAudioService(serviceIntent);
				return;
			}
			if(playerType==PlayerType.STREAM)
			{
				// Stream the remote file
				Intent serviceIntent = new Intent(
					"com.SoldeDex.andapps18.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekProgress();
				serviceIntent.putExtra(
					"com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);
				// The status shows PLAYING only if the service already plays this item from the
				// cache, otherwise STREAMING.
				setStatusText(audioService!=null &&
					isCurrentItem(audioService.getCurrentItem().uri) &&
					audioService.isPlayingFromCache() ?
					CacheStatus.PLAYING : CacheStatus.STREAMING);
				startAudioService(serviceIntent);
				return;
			}
			// Reached in download-first mode; a queued, downloading or playing item falls through
			// without action.
			if(isCurrentItemDownloadable(audioItem.uri))
			{
				// Download the file before playing
				String uri = audioItem.uri;
				if(uri!=null && uri.length()>0)
				{
					if(StorageUtils.isExternalStorageAvailable())
					{
						// The current bar position is saved before the download starts; a false
						// return from download shows a toast instead.
						audioCacheService.setProgress(audioItem.uri,
							getSeekProgress());
						if(!audioCacheService.download(uri, false, true,
							Podcast2127.pendingPlayIntent(this, playlist, trackIndex,
							audioItem.title, IdGenerator.nextId())))
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
						}
						return;
					}
					// Reached when external storage is not available, so no download is attempted.
					Toast.makeText(this,
						R.string.error_external_storage_not_available,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			// Play the local file
			Intent serviceIntent = new Intent(
				"com.SoldeDex.andapps18.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			serviceIntent.putExtra(
				"com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra(
				"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			serviceIntent.putExtra(
				"com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
			// For local files the cache service may be unbound, so saving the position is optional
			// here.
			if(audioCacheService!=null)
			{
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startAudioService(serviceIntent);
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Uses the default play mode read from preferences in onStart.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
}
