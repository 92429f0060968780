/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, seek,
 * download, cancel or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for download and position state in onStart. It drops both bindings and its
 * three local broadcast receivers in onStop. Playback commands go out as service intents built in
 * playTrack and the menu handlers, while the receivers feed service state, cache events and
 * download progress back into the seek bar, status text, play/pause buttons and options menu. Most
 * refresh helpers read the shared fields playlist, trackIndex, audioService and audioCacheService,
 * so they do less, rather than fail, while a service is unbound.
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

public class Podcast2128_Episode extends AndromoActivity
{
	// Show download, cancel download and delete options for remote episodes
	private static boolean downloadEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
		
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2128_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	/**
	 * Resolved in onCreate from the podcast's class name through ActivityIdResolver; -1 means not
	 * yet resolved.
	 */
	int activityId = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Position of the shown episode in playlist, -1 when none. showTrack sets it only after the
	 * item is found, and onCreate restores it from the "Track" key written by onSaveInstanceState;
	 * most helpers read the shown track through playlist.getItem with it.
	 */
	private int trackIndex = -1;	
	private boolean shareEnabled = true;
	
	/**
	 * Filled in onCreateOptionsMenu and null before it, so updateGotoTrackItem,
	 * updateCacheMenuItems and onPrepareOptionsMenu check each one before toggling its visibility.
	 */
	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons; buttonsView is the whole control
	 * area, whose click listener swaps between play and pause.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private SeekBar seekBar;
	private TextView statusTextView;
	
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;
	/**
	 * Kept when setToolbarColor gets white and the theme has no toolbar theme attribute; otherwise
	 * replaced by the swatch text colour or the theme's text colour.
	 */
	private int textColor = 0xDFFFFFFF; // Assume white
	private int swatchColor;
	
	/**
	 * Starts playback in the default play mode held in playerType, which onStart loads from
	 * PodcastPreferences. Attached to the play button, and to the buttons area whenever
	 * updatePlayPauseButtons is told playback is off.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playTrack(playerType);

			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Goes through pausePlayback, which ignores the click unless the service is on the shown
	 * track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();						
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Color.WHITE is -1 (0xFFFFFFFF), so a white swatch text colour and the setToolbarColor(-1)
	 * call in onCreate both take the theme branch. The chosen colour then tints the play and pause
	 * icons and recolours the time, status, track and date texts; views missing from the layout
	 * are skipped.
	 */
	private void setToolbarColor(int color)
	{		
		if (color == Color.WHITE)
		{
			// No found swatch color, identify the best color for the default toolbar theme
			int toolbarThemeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A zero attribute leaves textColor at its previous value.
			if (toolbarThemeAttribute != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeAttribute));
			}
		} else {
			textColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN keeps the icon's alpha shape and replaces all of its colour with textColor.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
				
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
		{
			time_current.setTextColor(textColor);
		}
		
		TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null)
		{
			status_text.setTextColor(textColor);
		}
		
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
		{
			time_total.setTextColor(textColor);
		}
		
		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null)
		{
			track_text.setTextColor(textColor);
		}

		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null)
		{
			date_text.setTextColor(textColor);
		}
	}
		
	/**
	 * Caches the view on first use; onStop clears seekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Seek bar units are milliseconds, because showTrack sets its maximum to the duration in
	 * seconds times 1000; 0 is returned when the layout has no seek bar.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}
	
	/**
	 * Local files and assets play directly; downloaded remote files play from cache; other remote
	 * files stream when playerType is STREAM, else are downloaded with a pending intent that plays
	 * them afterwards. Live streams, and remote tracks that are neither cached, streamed in this
	 * mode nor downloadable, get no action. The parameter hides the field, so the Stream menu
	 * entry can force streaming while the play button passes the default mode.
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist == null)
		{
			return;
		}
		
		// An index the playlist reports as invalid stops here, before the service is touched.
		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}

		// Only a bound service gets the playlist now; when unbound, startPlayback binds and
		// audioServiceConnection may install the playlist on connect.
		if (audioService != null)
		{
			// Hand this playlist to the player
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem track = playlist.getItem(trackIndex);
		if (track == null)
		{
			return;
		}
		
		// Local or asset audio needs no cache check; the service is told the index, player type 2
		// and the start position.
		if (track.isLocalFile() || track.isAsset())
		{					
			// File
			Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			// The bar's millisecond position becomes SEEK_TO: a bar at 90000 starts the track 90
			// seconds in, and the same value is cached for this URI.
			int seekPos = getSeekProgress();
			intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPos);
			
			// Cache seek position for next time we play this file
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(track.uri, seekPos);
			}
			
			setStatusText(CacheItem.CacheStatus.PLAYING);
				
			startPlayback(intent);
				
		} else if (!track.isLiveStream() && track.isRemote()) {		
			if (audioCacheService != null)
			{
				if (audioCacheService.isDownloaded(track.uri))
				{
					// Downloaded, play local cache version
					Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekProgress();
					intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPos);
					
					// Cache seek position for next time we play this file
					audioCacheService.setProgress(track.uri, seekPos);

					// The status reads STREAMING if the service is already streaming this very
					// file, otherwise PLAYING from the downloaded copy.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					{
						setStatusText(CacheItem.CacheStatus.STREAMING);
					} else {
						setStatusText(CacheItem.CacheStatus.PLAYING);
					}

					startPlayback(intent);
				} else if (playerType == PlayerType.STREAM) {
					
					// Not downloaded, playing as streaming
					Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

					// audioCacheService is non-null inside this branch, so the position is stored
					// without a further check.
					int seekPos = getSeekProgress();
					intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress(track.uri, seekPos);
					
					// The mirror of the cached case: if the service already plays this file from
					// cache the status reads PLAYING, otherwise STREAMING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
					{
						setStatusText(CacheItem.CacheStatus.PLAYING);
					} else {
						setStatusText(CacheItem.CacheStatus.STREAMING);
					}
					
					startPlayback(intent);
				} else if (canDownload(track.uri)) {
				
					// Not downloaded, download for local playback
					String fromUri = track.uri;
					// A download needs a non-empty URI and external storage; when storage is
					// missing only the toast is shown.
					if (fromUri != null && fromUri.length() > 0)
					{
						boolean bExternalStorageAvailable = false;

						// Check if external storage is available
						if (StorageUtils.isExternalStorageAvailable())
						{
							// External storage available
							bExternalStorageAvailable = true;

						} else {
							// No external storage
							bExternalStorageAvailable = false;
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}

						if (bExternalStorageAvailable)
						{
							// Cache seek position for next time we play this file
							audioCacheService.setProgress(track.uri, getSeekProgress());
							
							// Download file for playing once complete
							boolean downloading = audioCacheService.download(fromUri, false, true, Podcast2128.createPlayPendingIntent(this, playlist, trackIndex, track.title, IdGenerator.nextId()));
							// A false result from download only shows a toast; the play pending
							// intent carries the playlist, index, title and a new IdGenerator id.
							if (!downloading)
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				// Without the cache service a remote track can be neither played nor downloaded
				// from here, so only a toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * startService keeps the service running on its own, apart from any binding; the binding then
	 * lets the activity read its state.
	 */
	private void startPlayback(Intent intent)
	{
		// Start in case it isn't
		startService(intent);

		// audioServiceBinding marks a bind in flight so onStart does not bind again;
		// audioServiceConnection refreshes the seek bar on connect, while an existing binding gets
		// the refresh at once.
		if (!audioServiceBound)
		{
			// Link to service
			audioServiceBinding = true;

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarState();
		}
	}

	/**
	 * Ignores the request unless the service's playlist matches and its currentTrackIndex is the
	 * shown track, so pausing from one episode never pauses another.
	 */
	private void pausePlayback()
	{
		boolean isPlayingCurrentTrack = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);		
		if (!isPlayingCurrentTrack)
		{
			// Don't pause if we're not playing what's being shown
			return;
		}

		// The cache status is set to PAUSED before the PAUSE intent is sent, which carries no
		// extras.
		if (audioCacheService != null)
		{
			// Set current file to paused for this track
			audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
		}

		Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}
	
	/**
	 * Adds an item only when the menu has none with that id, so calling it again for an id leaves
	 * a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}
	
	/**
	 * Built on each long press of the play button, pause button or button area, which onCreate
	 * registers. The ids 11 to 19 are the ones onContextItemSelected switches on, so the two must
	 * change together. Without the cache service or a playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null)
		{
			return;
		}
		
		if (playlist == null)
		{
			return;
		}
			
		AudioItem track = playlist.getItem(trackIndex);

		// Remote tracks not in the cache get download, cancel and stream choices; everything else
		// falls to the play branch below.
		if (track != null && track.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
		{
			if (downloadEnabled && canDownload(getCurrentFileUri()))
			{
				// Download and play
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				// Download
				addMenuItem(menu, 12, R.string.audio_context_menu_download);	
			}

			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				// Cancel download
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);	
			}

			CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
			// Stream is offered only when the cache status is none of these five, for example NONE
			// or QUEUED.
			boolean isStreamable =	(status != CacheItem.CacheStatus.STREAMING &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING &&
									status != CacheItem.CacheStatus.PAUSED);
									
			if (isStreamable)
			{
				// Stream
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isPlayingCurrentTrack is false when audioService is null, so the && keeps
			// audioService from being read then.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				// Pause
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Stop
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
				
		} else {
			// Possibly remote or not available

			if (audioService == null)
			{
				// With no service isPlayingCurrentTrack is false, the ! makes the test true, and
				// Play is added without audioService being dereferenced.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					// Play
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Reads the field rather than getSeekBar, so Rewind appears only once the bar has been
		// looked up and has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			// Rewind
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete depends only on the cache holding the file, not on which branch ran above.
		if (audioCacheService.isDownloaded(getCurrentFileUri()))
		{
			// Delete
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
		
	/**
	 * Handles the ids added in onCreateContextMenu; each handled id returns true, and any other id
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();		
		Intent intent;
	
		switch(itemId)
		{
			case 15: // Play

				playTrack(playerType);

				getActivityTitleForAnalytics();
				break;
				
			case 16: // Pause
				
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				
				break;
				
			case 17: // Stop

				// Stop is sent only while the service holds this playlist, whichever of its tracks
				// is current.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;

			case 18: // Rewind
						
				if (isPlaylistPlaying())
				{
					// The service seeks its current track to 0; the cleared cache entry is the
					// playlist's current item, and the bar resets only if that is also the shown
					// track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// Clear position cache
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						getSeekBar().setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 14: // Stream

				playTrack(PlayerType.STREAM);

				getActivityTitleForAnalytics();

				break;
				
			case 12: // Download
			
				// With the cache service bound the download starts directly; otherwise a DOWNLOAD
				// intent with the URI and AUTOPLAY false starts the service to do it.
				if (audioCacheService != null)
				{
					// Default download behaviour
					audioCacheService.download(getCurrentFileUri(), false);
					
				} else {
					// Service is not running
					intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case 11: // Download and play

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						// Each download-and-play request gets a new id from IdGenerator for its
						// play pending intent; the same pending intent goes to the bound service
						// or, when unbound, rides in the DOWNLOAD intent with AUTOPLAY true.
						int pendingIntentCode = IdGenerator.nextId();
						PendingIntent pendingPlay = Podcast2128.createPlayPendingIntent(this, playlist, trackIndex, track.title, pendingIntentCode);

						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentFileUri(), false, true, pendingPlay);
						} else {
							// Service is not running
							intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(intent);

						}

						getActivityTitleForAnalytics();
					}
				}

				break;
							
			// Cancel needs the bound service; when it is unbound the choice does nothing.
			case 13: // Cancel download
							
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
				
			// Delete works like download: a direct call when bound, otherwise a DELETE intent
			// carrying the URI.
			case 19: // Delete
			
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				
				} else {
					// Service is not running
					intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;

			default:
			
				// Unidentified menu item
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Displays the item at index and makes it the shown track; a null playlist or missing item
	 * returns before trackIndex changes. After filling title, position, date and description it
	 * refreshes the cache status, download bar, duration, seek position, menu items and play
	 * controls for the new track.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem track = playlist.getItem(index);
		if (track == null)
		{
			return;
		}

		trackIndex = index;
		
		String title = track.title;
		String description = track.description;

		String date = "";
		// A parsable date becomes a relative span at minute resolution with abbreviated units and
		// months; an unparsable one is shown as stored; an absent or empty one hides the date
		// view.
		if (track.date != null && track.date.length() > 0)
		{
			Date dateObj = DateParser.parse(track.date);
			Date now = new Date();
			if (dateObj != null)
			{
				date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = track.date;
			}
		}

		TextView title_text = (TextView)findViewById(R.id.title_text);
		if (title_text != null)
		{
			title_text.setText(title);
		}
		
		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// trackIndex is zero based, so index 0 in a 12-item playlist gives x_of_y the values 1
			// and 12.
			String track_of_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			
			if (track_text != null)
			{			
				track_text.setText(track_of_text);
				track_text.setVisibility(View.VISIBLE);
			}
			
		} else {
		
			if (track_text != null)
			{
				track_text.setVisibility(View.GONE);
			}
		}

		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date == null || date.length() == 0)
		{
			if (date_text != null)
			{
				date_text.setVisibility(View.GONE);
			}
			
		} else {
		
			if (date_text != null)
			{
				date_text.setText(date);
				date_text.setVisibility(View.VISIBLE);
			}
		}

		TextView description_text = (TextView)findViewById(R.id.description_text);
		if (description_text != null)
		{
			// A null description shows the no_description text; an empty one is shown empty.
			if (description == null)
			{
				description = getString(R.string.no_description);
			}

			description_text.setText(description);
		}

		TextView artist_heading = (TextView)findViewById(R.id.artist_heading);
		View artist_line = (View)findViewById(R.id.artist_line);
		TextView artist_text = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		
		if (artist.length() > 0)
		{
			if (artist_heading != null)
			{
				artist_heading.setVisibility(View.VISIBLE);
			}

			if (artist_line != null)
			{
				artist_line.setVisibility(View.VISIBLE);
			}

			if (artist_text != null)
			{
				artist_text.setText(artist);
				artist_text.setVisibility(View.VISIBLE);
			}
						
		} else {
		
			if (artist_heading != null)
			{
				artist_heading.setVisibility(View.GONE);
			}

			if (artist_line != null)
			{
				artist_line.setVisibility(View.GONE);
			}

			if (artist_text != null)
			{
				artist_text.setVisibility(View.GONE);
			}
		}
		
		// The status line starts from the cache's stored status for this URI; updatePlaybackUi may
		// overwrite it below.
		updateCacheStatus(track.uri);
		
		// The download bar is hidden unless this track is downloading, so a bar left from the
		// previous track does not stay.
		if (getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// Durations are in seconds: 1800 gives the total time from formatSeconds(1800) and a seek
		// bar maximum of 1,800,000 ms. A zero duration leaves both as they were.
		if (track.duration > 0)
		{
			String durationText = TimeFormatter.formatSeconds(track.duration);
			setTotalTime(durationText);

			if (getSeekBar() != null)
			{
				getSeekBar().setMax(track.duration * 1000);
			}
		}
		
		// The cached position is applied only when positive; updatePlaybackUi can then replace it
		// with the live position while this track plays.
		restoreSeekProgress(track.uri);

		updateGotoTrackItem();
		updateCacheMenuItems();
		updatePlaybackUi();
		
		String newTitle = getActivityTitleForAnalytics();
		String playingTrackFormat = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
	}

	/**
	 * Sets the bar and time text from the cached position for the URI; zero, a negative value or
	 * an unbound cache service leave the bar untouched.
	 */
	private void restoreSeekProgress(String currentTrackFile)
	{
		// Restore cached position
		if (audioCacheService != null)
		{
			int position = audioCacheService.getProgress(currentTrackFile);
			if (position > 0 && getSeekBar() != null)
			{
				getSeekBar().setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	/**
	 * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING, so a file already fetched, in progress or playing is not offered again.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * Only DOWNLOADING counts here; QUEUED does not.
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * True whenever the service holds this playlist, even if it is stopped or on another track;
	 * Stop and Rewind rely on this looser test.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Uses only the playlist's own current index, so it needs no service; updateGotoTrackItem uses
	 * it to hide Go to when that track is already shown.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also report the shown index as its current
	 * track; false whenever audioService or playlist is null.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Null and empty names never match, which also keeps an empty broadcast value from matching
	 * the empty result of getCurrentFileUri.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFileUri()));
	}
	
	/**
	 * Feeds the Cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Returns NONE while the cache service is unbound, so callers need no null check.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		if (audioCacheService == null)
		{
			return CacheItem.CacheStatus.NONE;
		}

		return audioCacheService.getStatus(uri);
	}
	
	/**
	 * Returns the shown track's URI, or an empty string when there is no playlist or no item at
	 * trackIndex; the receivers compare broadcast URIs against it to ignore other episodes.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				return track.uri;
			}
		}		

		return "";
	}

	/**
	 * Go to is shown only when the service holds this playlist, a track is shown and the
	 * playlist's current track is a different one. The menu is rebuilt only when the visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (goToItem != null)
		{
			boolean visible = goToItem.isVisible();
			boolean newVisible;
			
			if (audioService == null ||	trackIndex == -1 || !isPlaylistPlaying() || isCurrentTrack())
			{
				// No service, nothing playing from this podcast's playlist, or the shown track is the current track
				newVisible = false;
			} else {
				newVisible = true;
			}

			if (visible != newVisible)
			{
				goToItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes Download, Cancel and Delete for the shown track and invalidates the menu once if
	 * any of them changed. Without the cache service or a playlist all three are hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean menuStatusChanged = false;

		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();
			AudioItem track = playlist.getItem(trackIndex);			
			// isRemote here means remote and not yet cached, which gates Download and Cancel;
			// Delete checks the cache directly.
			boolean isRemote = (track != null && track.isRemote() && !audioCacheService.isDownloaded(currentFile));
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (isRemote && canDownload(currentFile));

				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					menuStatusChanged = true;						
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (isRemote && isDownloading(currentFile));
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					menuStatusChanged = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));

				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					menuStatusChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuStatusChanged = true;					
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuStatusChanged = true;					
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuStatusChanged = true;					
			}
		}
		
		// Invalidation makes the framework call onPrepareOptionsMenu, which recomputes the same
		// items with its own rules.
		if (menuStatusChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	
	/**
	 * Keeps references to the Go to, Download, Cancel and Delete items for the update helpers,
	 * then forces Share into the toolbar with its icon, or removes it when sharing is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToItem = menu.findItem(R.id.goto_current_track);

		// Download
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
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
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * This setter and the other view setters below look their view up once and reuse it; each
	 * ignores the call when the layout lacks the view.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null)
		{
			timeTotalView.setText(totalTime);
		}
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusTextView != null)
		{
			// STOPPED and READY show an empty status line; every other status shows the label from
			// getLabel.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				// Don't show status
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Free text for buffering, progress, deleted and error messages, bypassing the status labels.
	 */
	private void setStatusMessage(String status)
	{
		if (statusTextView == null)
		{
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusTextView != null)
		{
			statusTextView.setText(status);
		}
	}

	/**
	 * Shares the downloadProgress field with the progress receiver, which looks the bar up the
	 * same way.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Puts the bar at 0 and the current time at "0:00"; the total time is left as it is.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Handled items end with true; unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
	
		switch (item.getItemId())
		{
			// Builds the shared text from the shown track: with title T, author A, album B and a
			// parsable date D it reads "T (A, B, D) uri"; with only album and date "T (B, D) uri";
			// with only a date "T (D) uri"; with none of the three "T uri". The result goes
			// through listening_to. Without a playlist the activity title is shared instead.
			case R.id.share:
				String title = "";
				String heading = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						title = track.title;
						
						String author = track.author;
						String album = track.album;
						String date = track.date;
						
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasAuthor || hasAlbum || hasDate)
						{
							title += " (";

							if (hasAuthor)
							{
								title += author;

								if (hasAlbum)
								{
									title += ", " + album;
								}

								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										// Dates are written as abbreviated calendar dates; a date
										// that fails to parse is left out.
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
							} else if (hasAlbum) {
								title += album;

								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}

							// Date only
							if (!hasAuthor && !hasAlbum && hasDate)
							{
								Date pubDate = DateParser.parse(date);
								if (pubDate != null)
								{
									title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						title += " ";
						title += track.uri;
					}

					heading = title;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");					
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, heading));
				startActivity(intent);
				break;
			
			case R.id.preferences:

				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			// Jumps to the playlist's current track, or toasts when there is no current track or
			// no playlist.
			case R.id.goto_current_track:
			
				int message;

				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
						return true;

					} else {
						message = R.string.no_current_track;
					}

				} else {
					message = R.string.error_no_playlist;
				}

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			
			// Stop and Rewind follow the same rules as their context menu entries.
			case R.id.stop:

				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;

			case R.id.rewind:

				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// Clear position cache
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						getSeekBar().setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
				
			// Download, Cancel and Delete mirror the context menu entries and return true
			// directly.
			case R.id.download:
			
				if (audioCacheService != null)
				{
					// Default download behaviour
					audioCacheService.download(getCurrentFileUri(), false);

				} else {
					// Service is not running
					intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
			
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
							
				return true;
				
			case R.id.delete:
			
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				
				} else {
					// Service is not running
					intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
							
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	// Keeps the seek bar in step with playback, once a second while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs while the service is playing or paused; the position is copied only when the
			// service is on the shown track, and a non-positive position shows 0 and "0:00".
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{				
				boolean isPlayingCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				
				if (isPlayingCurrentTrack)
				{
					int seekPos = audioService.getPosition();
					
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);						
						setCurrentTime(TimeFormatter.formatMillis(seekPos));
						
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reposts itself every 1000 ms only while playing, so a pause ends the loop after
				// one last update; updateSeekBarState starts it again.
				if (audioService.isPlaying())
				{
					// Schedule another check for seek bar position
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Shows pause and hides play while playing, the reverse otherwise, and points the buttons
	 * area's click at the same action as the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}		
			
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
			
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Syncs the seek bar with the service, then installs the drag listener and sets the play/pause
	 * buttons. Until audioService is bound it only looks the bar up.
	 */
	private void updateSeekBarState()
	{
		// Looked up on each call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isPlayingCurrentTrack = (isPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
			
			// Only a prepared service on the shown track supplies live values: the bar's maximum
			// becomes the service duration and the update loop starts if it is playing. Otherwise
			// the cached position, or 0, is shown and the total time from showTrack stays.
			if (audioService.isPrepared() && isPlayingCurrentTrack)
			{
				// Playing
				seekBar.setMax(audioService.getDuration());
	
				int seekPos = audioService.getPosition();
				
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);

					setCurrentTime("0:00");
				}

				// A non-positive duration shows "0:00" as the total.
				int totalTime = audioService.getDuration();
				String totalTimeText = "0:00";
				if (totalTime > 0)
				{				
					totalTimeText = TimeFormatter.formatMillis(totalTime);
				}
				setTotalTime(totalTimeText);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}

			} else {
				// Check for cached position regardless of playing this particular track
				AudioItem track = null;
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && track != null)
				{
					// Restore cached position
					int cachedSeekPos = audioCacheService.getProgress(track.uri);
					if (cachedSeekPos > 0)
					{
						seekBar.setProgress(cachedSeekPos);
						setCurrentTime(TimeFormatter.formatMillis(cachedSeekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
				
					seekBar.setProgress(0);

					// Total time was previously set
				}
			}
			
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
				{
					// Only drags by the user act; setProgress calls from the updater and receivers
					// arrive with fromUser false. The service seeks only when it is on the shown
					// track, but the time text and cached position follow the drag either way, so
					// a later play starts from there.
					if (fromUser && audioService != null)
					{							
						boolean isPlaylistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean isPlayingCurrentTrack = (isPlaylistPlaying && audioService.currentTrackIndex == trackIndex);
		
						if (isPlayingCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatMillis(progress));

						// Remember the chosen position for this file
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}	
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar sb)
				{
					// Nothing to do
				}

				@Override
				public void onStopTrackingTouch(SeekBar sb)
				{
					// Nothing to do
				}
			});

			// Pause is shown only if the service is playing and is on the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	/**
	 * Applies the service's current state to the controls, and does nothing while unbound;
	 * showTrack calls it after switching tracks. Unlike onPlayerStateChanged it asks the service
	 * for the state.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlayerState playerState = audioService.getState();
			if (playerState == AudioService.PlayerState.Playing)
			{
				updateSeekBarState();
				startBlinking();
				// If the cache has a status for the file, such as DOWNLOADED, that label is shown
				// instead of PLAYING.
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			} else if (playerState == AudioService.PlayerState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (playerState == AudioService.PlayerState.Stopped) {

				resetSeekBar();
				startBlinking();					
				
				// With no cache status the STOPPED fallback shows an empty line, as setStatusText
				// blanks STOPPED.
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			} else if (playerState == AudioService.PlayerState.Preparing) {
				startBlinking();

				// Show buffering
				if (playlist != null)
				{
					// Buffering is shown only for a remote track with no cached copy.
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Update the controls for a state reported by the audio service
	private void onPlayerStateChanged(AudioService.PlayerState playerState)
	{
		// Same mapping as updatePlaybackUi, but driven by the state named in a STATE_CHANGED
		// broadcast rather than by querying the service.
		updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

		if (playerState == AudioService.PlayerState.Playing)
		{
			updateSeekBarState();
			startBlinking();
			setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		} else if (playerState == AudioService.PlayerState.Paused) {
			stopBlinking();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (playerState == AudioService.PlayerState.Stopped) {

			resetSeekBar();
			startBlinking();

			setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		} else if (playerState == AudioService.PlayerState.Preparing) {
			startBlinking();

			// Show buffering
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Prefers the cache status and uses the fallback only when it is NONE or the cache service is
	 * unbound.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
		{
			return status;
		}
		return fallback;
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	// Store the player position, or only the status, for a downloaded file
	private void storeDownloadedPosition(String uri, CacheItem.CacheStatus status)
	{
		// Called for DOWNLOADED and ALREADY_IN_CACHE of the shown file; the position is read only
		// when the service is on the shown track.
		if (uri != null && audioCacheService != null && playlist != null)
		{
			// -1 marks "no player on this track". Only the status is then stored, and any cached
			// position is kept.
			int seekPos = -1;
			if (isPlayingCurrentTrack())
			{
				seekPos = audioService.getPosition();
			}

			if (seekPos != -1)
			{
				audioCacheService.setProgress(uri, seekPos, status);
			} else {
				audioCacheService.setStatus(uri, status);
			}
		}
	}
		
	/**
	 * Set in audioServiceConnection and cleared on disconnect and in onStop; most uses check it
	 * first or sit behind a helper that does.
	 */
	private AudioService audioService;
	/**
	 * Posts the delayed status reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Receives AudioService broadcasts, registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receive broadcasts from the audio service
			String action = intent.getAction();

			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action))
			{
				// State changed for track
				String stateString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				
				// The event counts for this screen only when it comes from player type 2, the
				// value this screen sends with its play and start intents, the playlist's current
				// index is the shown track, and the broadcast item matches that current item.
				boolean mayBeCurrent = (playerType == 2 &&
										playlist != null &&						
										currentItem != null &&
										playlist.getCurrentIndex() == trackIndex &&
										currentItem.isSameAs(playlist.getCurrentItem()));

				if (mayBeCurrent)
				{		
					// The STATE extra must be a PlayerState constant name; Enum.valueOf throws on
					// null or on an unknown name.
					onPlayerStateChanged(AudioService.PlayerState.valueOf(stateString));

					if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
					{
						updateGotoTrackItem();
					}

				} else {
					// Any other state change, including one for another episode, resets the bar,
					// shows Play and starts blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}

			} else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
			
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				
				// Position updates for the shown file move the bar and are written to the cache,
				// so the place is kept after leaving the screen.
				if (isCurrentFile(fileUri))
				{
					int seekPos = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatMillis(seekPos));
					}
															
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileUri, seekPos);
					}
				}

			} else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing
				
			} else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed
				int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
				// Redraws only when the service, playing this playlist, moved to a different track
				// than the one shown. -1 is the value when the extra is absent.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
				{ 
					showTrack(newTrackIndex);
				}
				
			} else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
				// Error
				if (audioService != null)
				{
					// The error status is shown only while the service is bound.
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives AudioCacheService broadcasts; apart from LOADED, each action is ignored unless its
	 * URI equals the shown file's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receive broadcasts from the audio cache service
			String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				if (filename != null)
				{
					// LOADED matters only for the two cache file names set in
					// audioCacheServiceConnection and onStart.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast2128_cache.dat"))
					{
						updateCacheMenuItems();
					}
				}

			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateCacheMenuItems();
					}
				}

			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// DOWNLOADED and ALREADY_IN_CACHE are handled alike: progress hidden,
						// menus refreshed, status DOWNLOADED, and the position stored with that
						// status.
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						storeDownloadedPosition(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}

			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						storeDownloadedPosition(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}

			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// File deleted

						setStatusMessage(context.getString(R.string.status_deleted));

						// After 4500 ms the deleted message gives way to PLAYING or PAUSED from
						// the service, or else to the cache's stored status, and the menus are
						// refreshed.
						if (handler != null)
						{
							// Remove 'deleted' status after a delay
							handler.postDelayed(new Runnable(){
			
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else {
											// Restore status from cache
											if (audioCacheService != null)
											{
												setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
											}
										}
									} else {
										// Restore status from cache
										if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}

						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast2128_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
			
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
				
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
	
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));						
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);						
						}

						updateCacheMenuItems();
					}
				}
				
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			
				// This action carries the URI under the FILE key, not FROM_URI, and the status as
				// an enum name for valueOf.
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String statusStr = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");

						if (statusStr != null)
						{
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
							setStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader progress, cancel and error broadcasts; each is ignored unless its
	 * URI is the shown file's.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receive broadcasts from the file downloader
			String action = intent.getAction();

			if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action))
			{			
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long totalBytes = 0;
						long bytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);

						// A known total gives an "x of y" message and a progress bar; a total of 0
						// gives a bytes-only message and leaves the bar as it was.
						if (totalBytes > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// ProgressBar takes int values, so both byte counts are scaled with
							// TimeFormatter.toKilobytes before being set.
							int progress = TimeFormatter.toKilobytes(bytes);
							int total = TimeFormatter.toKilobytes(totalBytes);
	
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							
							if (downloadProgress != null)
							{
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar disappears once progress reaches the total.
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}

						} else {

							setStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
						}
			
						updateCacheMenuItems();
					}
				}

			} else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
				
			} else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();						
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Stops the blinker and forces the time visible, so it is not left hidden midway through a
	 * blink.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, since the blink toggles that
	 * view.
	 */
	private void startBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flipped on each blinker run; the runnable shows the time when it is true and hides it when
	 * false.
	 */
	private boolean blinkVisible;	
	/**
	 * The runnable flips the current-time view between visible and invisible on each run; Blinker
	 * decides when it runs.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (Podcast2128_Episode.this.timeCurrentView != null)
			{
				Podcast2128_Episode.this.timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
		
	/**
	 * STREAM until onStart replaces it with the saved default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * audioServiceBinding and cacheStarted are set when a bind is requested, the two Bound flags
	 * when it connects; onStart binds only when both flags of a pair are false, and onStop unbinds
	 * when either is set, then clears both.
	 */
	private boolean cacheStarted;
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;	

	/**
	 * Shared episode list, taken from Podcast2128_PlaylistManager in onStart and onNewIntent, or
	 * adopted from the service when it already holds the same list.
	 */
	private Playlist playlist;
	
	/**
	 * On connect the cache service gets the two cache file names, the shown track's status line
	 * and cached position are refreshed, and the menu items are recomputed.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// A null from serviceReference.get() skips all setup below, while cacheBound still
			// becomes true.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();		
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2128_cache.dat");

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null)
					{
						updateCacheStatus(track.uri);
						
						boolean isCurrentTrack = (audioService != null && audioService.isPrepared() &&
												playlist.isSameAs(audioService.getPlaylist()) &&
												audioService.currentTrackIndex == trackIndex);

						// When the service has this track prepared, the live position from
						// updateSeekBarState wins over the cached one.
						if (audioService == null || !isCurrentTrack)
						{
							// Restore cached progress of the shown track
							restoreSeekProgress(track.uri);
						}
					}
					
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * On connect it refreshes the seek bar, then reconciles playlists between activity and
	 * service, or adopts the service's list when this screen has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
			{
				// Could be destroyed already
				return;
			}
						
			audioServiceBound = true;

			updateSeekBarState();

			if (playlist != null)
			{			
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				
				// Add this playlist when nothing has been set, but don't interrupt a different
				// playlist that is preparing, playing or paused.
				
				if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0)
				{
					// No playlist or no tracks
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

				} else {
					// Same list: the service's instance replaces the local one, so the current
					// index and player state are read from what the service is using.
					if (playlist.isSameAs(serviceCurrentPlaylist))
					{	
						// Adopt existing playlist and its properties
						playlist = serviceCurrentPlaylist;
						
					} else if (serviceCurrentPlaylist.playerState != AudioService.PlayerState.Preparing &&
							serviceCurrentPlaylist.playerState != AudioService.PlayerState.Playing &&
							serviceCurrentPlaylist.playerState != AudioService.PlayerState.Paused) {
						// Playlist isn't actively playing, can be replaced with this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The Go to item depends on the service's playlist, so the menu is recomputed.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, the time stops blinking and stays
				// visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlayerState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}

			} else {
				// No playlist supplied, check if this service is currently playing for this activity's parent class
				
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				// Only a podcast playlist (player type 2) whose recorded class name equals this
				// class's name, or whose name fragment occurs in it, is adopted, and its current
				// track is shown.
				if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Check if this playlist is probably for this podcast
					String activityClassName = Podcast2128_Episode.this.getClass().getName();
					
					if (activityClassName.equals(serviceCurrentPlaylist.activityClassName) || activityClassName.contains(serviceCurrentPlaylist.classNameFragment))
					{
						playlist = serviceCurrentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;

			audioService = null;
		}
	};

	/**
	 * A color of -1 means no swatch was found, so the backgrounds stay; the text colour is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			swatchColor = color;

			LinearLayout playbackContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (playbackContainer != null)
			{
				playbackContainer.setBackgroundColor(swatchColor);
			}

			LinearLayout headerContainer = (LinearLayout)findViewById(R.id.episode_header);
			if (headerContainer != null)
			{
				headerContainer.setBackgroundColor(swatchColor);
			}
		}
		setToolbarColor(textColor);
	}
	
	/**
	 * Sets up the toolbar, inflates the control layout into the stub, wires the buttons and
	 * context menu, and loads the ad; binding, receivers and showing the track are left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		// Create the activity
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2128_activity_title);
		
		// Set up playback layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			int layoutId = R.layout.episode_controls;

			stub.setLayoutResource(layoutId);
			// NO_ID lets the inflated root keep the id from the episode_controls layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);

			View newView = stub.inflate();
			if (newView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Playback controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the controls lets a long press open the playback context menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);

			// Long click
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1)
		{
			activityId = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast2128");
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is what onStart shows once it loads the shared playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast2128_PlaylistManager.getSharedPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 equals Color.WHITE, so the toolbar text colour comes from the theme until a swatch
		// arrives.
		setToolbarColor(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	/**
	 * Stops the blinker so it no longer toggles the time view.
	 */
	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A new intent for a running screen takes the latest shared playlist, if any, and shows the
	 * new index; an intent without TRACK_INDEX leaves the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		setIntent(intent);
		
		Playlist newPlaylist = Podcast2128_PlaylistManager.getSharedPlaylist();
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
		}

		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
		{
			showTrack(trackIndex);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Runs after each invalidation: Go to shows when the service holds this playlist and its
	 * current track is set and differs from the shown one; Download, Cancel and Delete follow the
	 * cache, and all three hide when downloading is disabled or the cache service or playlist is
	 * missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToItem != null)
		{
			if (playlist == null || audioService == null)
			{
				goToItem.setVisible(false);
			} else {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToItem.setVisible(playlistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		boolean isRemote = false;
	
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();
			AudioItem track = playlist.getItem(trackIndex);
			isRemote = (track != null && track.isRemote() && !audioCacheService.isDownloaded(currentFile));

			// Download
			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemote && canDownload(currentFile));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}

		} else {

			// Download possibly disabled
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
	
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle instanceState)
	{
		// Save the activity state
		super.onSaveInstanceState(instanceState);

		// Read back in onCreate and shown again by onStart.
		instanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the shared playlist, shows the saved or requested track, reads the default play mode,
	 * binds both services unless bound or binding, registers the three receivers and refreshes the
	 * seek bar; onStop undoes the bindings and registrations.
	 */
	@Override
	public void onStart()
	{
		super.onStart();		

		if (playlist == null)
		{
			playlist = Podcast2128_PlaylistManager.getSharedPlaylist();
		}
		
		int newTrackIndex = -1;

		if (playlist != null)
		{
			// A saved or earlier index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				// Use track index from intent (user must have selected track)
				Intent intent = getIntent();
				if (intent != null)
				{
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			// Start the service
			audioServiceBinding = true;
			
			Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			// Bound without startService, so this binding alone keeps the service only while
			// bound; startPlayback starts it when playback begins.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			
			// Start the service
			Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			
			// Started before binding so the cache service keeps running after onStop unbinds.
			startService(intent);

			// Link to service
			bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound: the cache file names are set again instead of rebinding.
			audioCacheService.setItem("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast2128_cache.dat");
		}

		// Receivers are created once per start; the null checks pair with onStop, which
		// unregisters and nulls them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Until the connection callback runs, audioService is null and this only looks up the bar;
		// the callback does the full refresh.
		updateSeekBarState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the service reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds also when a bind is still pending, then clears both flags so the next onStart
		// binds afresh.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheStarted)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Drop cached view references
		statusTextView = null;
		// getSeekBar, updateSeekBarState and setStatusText find these views again after the next
		// start.
		seekBar = null;
	}
}
