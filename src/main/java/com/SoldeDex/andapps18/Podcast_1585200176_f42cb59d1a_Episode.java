/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline copy
 * through two bound services, an audio player service and an audio cache service. onStart loads
 * the playlist and track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them, so the service fields are null-checked
 * before most uses. Buttons, the options menu and the context menu turn into direct service calls
 * or service intents, and the services answer with broadcasts that update the seek bar, status
 * text, play/pause buttons and menu items. Playback controls act on the service only when its
 * playlist is the same as this screen's and its current track index equals trackIndex; otherwise
 * the screen shows the position saved in the cache service.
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
 * The track shown is trackIndex within playlist, and both can differ from what the audio service
 * is playing, which is why many methods compare the two playlists and the two indices before
 * acting.
 */
public class Podcast_1585200176_f42cb59d1a_Episode extends AndromoActivity {

  /**
   * Used only to post the delayed status restore after a DELETED cache broadcast.
   */
  private final Handler handler = new Handler();
  // Toggles the current time view to make it blink while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // blinkVisible flips on each call, so the time view alternates between VISIBLE and
      // INVISIBLE; nothing happens until setCurrentTime has looked the view up.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Obtained in onCreate; the three receivers are registered on it in onStart, so they only hear
   * broadcasts sent within this process.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set from the binder in onServiceConnected and cleared on disconnect or in onStop, so it is
   * null whenever the activity is not between those points.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * The Bound flags are set when a connection arrives; the Binding and Starting flags are set as
   * soon as bindService is called, so onStart does not bind twice while a connection is pending,
   * and onStop unbinds in either case.
   */
  private boolean audioServiceBound;
  private boolean audioCacheBound;
  private boolean audioServiceBinding;
  private boolean audioCacheStarting;
  private boolean blinkVisible;
  /**
   * -1 until onCreate resolves it from the podcast's class name; loadTrack uses it to look up the
   * activity name.
   */
  int brandIndex = -1;
  /**
   * Index into playlist of the episode shown, -1 while none is loaded; saved under "Track" and
   * compared with the service's currentTrackIndex in most playback checks.
   */
  private int trackIndex = -1;
  /**
   * Taken from the playlist manager in onStart or onNewIntent, or replaced by the service's own
   * instance when the service already holds an equal playlist.
   */
  private Playlist playlist;
  /**
   * Captured in onCreateOptionsMenu; null until the options menu is built, so visibility updates
   * before then are skipped.
   */
  private MenuItem gotoItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * View references are looked up lazily; statusTextView and seekBar are cleared in onStop and
   * found again on next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusTextView;
  private ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Overwritten by applyToolbarColor once the theme or the toolbar swatch supplies a color.
   */
  private int toolbarTextColor = -536870913;
  private int toolbarColor;
  /**
   * Static, so shared by every instance; when false, onPrepareOptionsMenu hides the download items
   * and the context menu leaves out the download entries.
   */
  private static boolean downloadEnabled = true;
  private boolean shareAvailable = false;
  /**
   * Replaced in onStart by the default play mode from PodcastPreferences; the play button and the
   * Play context item pass it to playTrack.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Caches the lookup in the seekBar field; callers read that field directly after a non-null
   * result.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }
  /**
   * Wires the bound player service to this screen's playlist. Example: if the service holds an
   * empty playlist it gets ours; an equal one, and we adopt its instance; a different one that is
   * stopped, and ours replaces it; a different one that is Preparing, Playing or Paused, and that
   * playback is left alone.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The binder holds a reference to the service; if it is empty the connection is ignored and
      // audioServiceBound stays false.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
      if (audioService == null) {
        return;
      }
      audioServiceBound = true;
      // Runs before the handover below, so it compares against the playlist the service held at
      // connection time.
      updateSeekBar();
      if (playlist != null) { // play a playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // The value 2 is the player type this screen sends in every play and start intent and
          // checks here and in the STATE_CHANGED handler.
          audioService.playerType = 2;
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Using the service's own object keeps its current index and player state visible to
          // this screen.
          playlist = servicePlaylist; // already playing this playlist
        } else if (servicePlaylist.playerState != PlayerState.Preparing && servicePlaylist.playerState != PlayerState.Playing && servicePlaylist.playerState != PlayerState.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Menu visibility depends on whether the playlists now match.
        supportInvalidateOptionsMenu();
        // When the service is paused on exactly the track shown, blinking stops, matching the
        // Paused branch of syncPlaybackState.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlayerState.Paused) {
          AudioItem item = playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(audioService.getCurrentItem())))
            stopBlinking();
        }
      } else { // Continue with the playlist already loaded in the service
        // With no playlist of its own the screen adopts the service's non-empty playlist, but only
        // when the service's player type is 2 and the playlist was started from this activity
        // class, matched by full name or by containing its class-name fragment.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
          if (audioService.getPlayerType() == 2) {
            String startingActivityName = Podcast_1585200176_f42cb59d1a_Episode.this.getClass().getName();
            // Check whether the old track belongs to the current activity
            if (startingActivityName.equals(servicePlaylist.activityClassName) || startingActivityName.contains(servicePlaylist.classNameFragment)) {
              playlist = servicePlaylist;
              // Shows the track the service is currently on.
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
      audioService = null;
    }
  };
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // Unlike the player connection, audioCacheBound is set even when the reference is empty; the
      // setup below is then skipped.
      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
      audioCacheBound = true;
      if (audioCacheService != null) {
        // The same two calls are repeated in onStart when the cache is already bound, and a LOADED
        // broadcast for either file name refreshes the menu items.
        audioCacheService.setItem("audio_cache.dat");
        audioCacheService.mergeAndDelete("Podcast_1585200176_f42cb59d1a_cache.dat");
        if (playlist != null) {
          // trackIndex can still be -1 here; when getItem gives no item, the status and position
          // restore are skipped.
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // A saved position is shown only when the service has not prepared this exact track.
            // Otherwise the live position from updateSeekBar and progressRunnable takes
            // precedence.
            if ((audioService == null) || !audioService.isPrepared() || (!playlist.isSameAs(audioService.getPlaylist())) || (audioService.currentTrackIndex != trackIndex)) {
              restoreDownloadProgress(item.uri);
            }
          }
          // Cache-dependent menu items can only be decided now that the cache service is bound.
          updateMenuItems();
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      audioCacheService = null;
    }
  };
  /**
   * A value of -1 resolves the text color from the toolbar theme attribute; if that attribute
   * resolves to 0 the previous toolbarTextColor is kept. The color is then applied to the play and
   * pause icons and to the five text views of the controls and header.
   */
  private void applyToolbarColor(int newToolbarTextColor) {
    if (newToolbarTextColor == -1) { // auto-detect
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
      }
    } else { // color supplied by the caller
      toolbarTextColor = newToolbarTextColor;
    }

    // Each view may be absent from the layout, so every lookup is null-checked.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(toolbarTextColor);
    }
    TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(toolbarTextColor);
    }
    TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(toolbarTextColor);
    }
    TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (trackTextView != null) {
      trackTextView.setTextColor(toolbarTextColor);
    }
    TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateTextView != null) {
      dateTextView.setTextColor(toolbarTextColor);
    }
  }

  /**
   * Fills currentTimeView, which the blinker and startBlinking need; before the first call,
   * blinking does nothing.
   */
  private void setCurrentTime(String timeText) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeText);
  }

  private void setTotalTime(String timeText) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeText);
  }

  /**
   * Polls the service once a second while it plays: each run updates the bar and time text for the
   * shown track, then reposts itself only if isPlaying is still true, so pausing or stopping ends
   * the loop. It is posted on the seek bar, so it runs on the UI thread, and it stops once onStop
   * has nulled seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
        boolean performSeek = false;
        if (playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSameAs(servicePlaylist)) {
            // Only the shown track gets the live position, but the loop keeps reposting while
            // another track of the service plays.
            performSeek = audioService.currentTrackIndex == trackIndex;
          }
        }
        if (performSeek) {
          int currentPosition = audioService.getPosition();
          // A position of 0 or less shows 0:00.
          if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);
            String positionTime = TimeFormatter.formatMillis(currentPosition);
            setCurrentTime(positionTime);
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * If the service is prepared and on the shown track, the bar gets the real duration and live
   * position in milliseconds and polling starts when playing; otherwise the position saved in the
   * cache for the shown item is displayed. Example: duration 1,800,000 and position 90,000 give a
   * max of 1,800,000 and the time TimeFormatter.formatMillis(90000).
   */
  private void updateSeekBar() {
    // Looked up on every call, replacing any cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // Nothing changes, not even the listener, until the player service is bound.
    if ((seekBar != null) && (audioService != null)) {
      boolean performSeek = false;
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSameAs(servicePlaylist)) {
          performSeek = audioService.currentTrackIndex == trackIndex;
        }
      }
      if (audioService.isPrepared() && performSeek) {
        seekBar.setMax(audioService.getDuration());
        int currentPosition = audioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          String positionTime = TimeFormatter.formatMillis(currentPosition);
          setCurrentTime(positionTime);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        String durationText;
        if (duration > 0) {
          durationText = TimeFormatter.formatMillis(duration);
        } else {
          durationText = "0:00";
        }
        setTotalTime(durationText);
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      } else {
        // restore the saved position
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);
        // Without a cache service or an item, the bar goes to 0 but the time text is left as it
        // was.
        if ((audioCacheService != null) && (item != null)) {
          int savedPosition = audioCacheService.getProgress(item.uri);
          if (savedPosition > 0) {
            seekBar.setProgress(savedPosition);
            String positionTime = TimeFormatter.formatMillis(savedPosition);
            setCurrentTime(positionTime);
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // A user drag seeks the service only when it is on the shown track, but the time text and
      // the saved cache position are always updated, so a later playTrack starts from the dragged
      // spot through SEEK_TO.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            boolean performSeek = false;
            if (playlist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (playlist.isSameAs(servicePlaylist)) {
                performSeek = audioService.currentTrackIndex == trackIndex;
              }
            }
            if (performSeek)
              audioService.seekTo(progress);
            String positionTime = TimeFormatter.formatMillis(progress);
            setCurrentTime(positionTime);
            if (audioCacheService != null)
              audioCacheService.setProgress(getCurrentFile(), progress);
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The pause button appears only when the service is playing the shown track.
      if (audioService.isPlaying() && performSeek) {
        setPlayPauseVisibility(true);
      } else {
        setPlayPauseVisibility(false);
      }
    }
  }
  /**
   * Requires currentTimeView to have been looked up already; the view is made visible as blinking
   * starts.
   */
  private void startBlinking() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private void stopBlinking() {
    if (blinker != null)
      blinker.stop();
  }
  /**
   * Pauses only if the service is on the shown track; the cache status is set to PAUSED before the
   * PAUSE intent goes out, so status queries see the pause before the service broadcasts its new
   * state.
   */
  private void pausePlayback() {
    if (audioService != null) {
      boolean canPause = false;
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSameAs(servicePlaylist)) {
          canPause = audioService.currentTrackIndex == trackIndex;
        }
      }
      if (canPause) {
        if (audioCacheService != null) {
          audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
        }
        Intent pauseIntent = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
      }
    }
  }
  /**
   * startService keeps the service running apart from the binding; if it is not bound yet,
   * bindService follows and onServiceConnected refreshes the seek bar, otherwise the bar is
   * refreshed now.
   */
  private void startPlayback(Intent playIntent) {
    startService(playIntent);
    if (!audioServiceBound) {
      audioServiceBinding = true;
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }
  /**
   * Current bar position in milliseconds, or 0 without a bar; used as the starting point of
   * playback.
   */
  private int getSeekProgress() {
    return (getSeekBar() != null) ? seekBar.getProgress() : 0;
  }
  /**
   * Starts the shown track by trying, in order: a local or asset file, a live or non-remote item
   * (ignored), a missing cache service, an already cached file, streaming, and finally download
   * then play. Example: a remote, non-live, uncached episode with playerType STREAM reaches case 4
   * and plays from the network with the STREAMING label.
   */
  private void playTrack(PlayerType playerType) {
    // With no playlist or an invalid index nothing happens.
    if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
      return;
    // A bound service gets the playlist and auto play now; if it is not bound yet,
    // onServiceConnected decides the handover.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      // Case 1: Episode is already cached - play it
      if (item.isAsset() || item.isLocalFile()) {
        Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        // The seek position travels in SEEK_TO and is also written to the cache, so the service
        // and the cache agree on the starting point.
        int seekTo = getSeekProgress();
        playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
        if (audioCacheService != null)
          audioCacheService.setProgress(item.uri, seekTo);
        setCacheStatus(CacheStatus.PLAYING);
        startPlayback(playIntent);
        return;
      }
      // Only downloadable items that are not live streams go through the cache
      if (item.isLiveStream() || !item.isRemote())
        return;
      // Case 2: We can't access the cache
      if (audioCacheService == null) {
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        return;
      }
      // Case 3: The episode is already in the cache
      if (audioCacheService.isDownloaded(item.uri)) {
        Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        int seekTo = getSeekProgress();
        playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
        audioCacheService.setProgress(item.uri, seekTo);
        CacheStatus streamStatus = CacheStatus.PLAYING;
        // If the service is already streaming this same file, the label stays STREAMING even
        // though a cached copy exists.
        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()))
          streamStatus = CacheStatus.STREAMING;
        setCacheStatus(streamStatus);
        startPlayback(playIntent);
        return;
      }
      // Case 4: We wish to play the file from the stream
      if (playerType == PlayerType.STREAM) {
        Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        int seekTo = getSeekProgress();
        playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
        audioCacheService.setProgress(item.uri, seekTo);
        CacheStatus streamStatus = CacheStatus.STREAMING;
        // Conversely, a file the service is already playing from cache keeps the PLAYING label.
        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromCache()))
          streamStatus = CacheStatus.PLAYING;
        setCacheStatus(streamStatus);
        startPlayback(playIntent);
        return;
      }
      // Case 5: Download the file and play after download
      if (canDownload(item.uri)) {
        String filePath = item.uri;
        if (filePath != null && filePath.length() > 0) {
          // Downloading needs external storage; without it only a toast is shown.
          if (StorageUtils.isExternalStorageAvailable()) {
            audioCacheService.setProgress(item.uri, getSeekProgress());
            // The pending intent from createPlayPendingIntent, with a fresh id from IdGenerator,
            // goes with the download so the track can be played once it finishes; the false and
            // true flags match the Download and play context item.
            boolean downloadStarted = audioCacheService.download(filePath, false, true, Podcast_1585200176_f42cb59d1a.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()));
            if (!downloadStarted) {
              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  /**
   * Shows the item at newTrackIndex: title, position in the playlist, date, description, cache
   * status, duration and saved position, then refreshes the goto item, menu items and play state.
   * An index with no item leaves trackIndex and every view unchanged.
   */
  private void loadTrack(int newTrackIndex) {
    if (playlist == null)
      return;
    AudioItem item = playlist.getItem(newTrackIndex);
    if (item == null)
      return;
    trackIndex = newTrackIndex;
    String title = item.title;
    String description = item.description;
    String date = "";
    // A date DateParser can read is shown relative to now, at minute granularity with abbreviated
    // units; an unreadable date is shown as the raw string.
    if ((item.date != null) && (item.date.length() > 0)) {
      Date parsedDate = DateParser.parse(item.date);
      Date currentDate = new Date();
      if (parsedDate != null)
        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      else
        date = item.date;
    }
    TextView titleTextView = (TextView) findViewById(R.id.title_text);
    if (titleTextView != null)
      titleTextView.setText(title);
    TextView tracksTextView = (TextView) findViewById(R.id.track_text);
    String trackInfoText;
    if ((trackIndex != -1) && (playlist != null)) {
      // Positions are shown 1-based: trackIndex 0 in a 12-item playlist fills x_of_y with 1 and
      // 12.
      trackInfoText = getResources().getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (tracksTextView != null) {
        tracksTextView.setText(trackInfoText);
        tracksTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (tracksTextView != null) {
        tracksTextView.setVisibility(View.GONE);
      }
    }
    TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if ((date != null) && (date.length() > 0)) {
      if (dateTextView != null) {
        dateTextView.setText(date);
        dateTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateTextView != null) {
        dateTextView.setVisibility(View.GONE);
      }
    }
    TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
    if (descriptionTextView != null) {
      // A null description shows the no_description string instead.
      String descriptionText = (description != null) ? description : descriptionTextView.getResources().getString(R.string.no_description);
      descriptionTextView.setText(descriptionText);
    }
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    String artistText = "";
    if (artistText.length() > 0) {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistTextView != null) {
        artistTextView.setText(artistText);
        artistTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistTextView != null)
        artistTextView.setVisibility(View.GONE);
    }

    updateCacheStatus(item.uri);
    // Only an episode that is downloading keeps the download bar visible.
    if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }
    // item.duration is in seconds while the bar works in milliseconds: 1,800 seconds gives a max
    // of 1,800,000. A zero duration leaves the previous total and max in place.
    int durationSecs = item.duration; // duration in seconds
    if (durationSecs > 0) {
      String durationTime = TimeFormatter.formatSeconds(durationSecs);
      setTotalTime(durationTime);
      if (getSeekBar() != null)
        seekBar.setMax(durationSecs * 1000);
    }
    // Shows the saved position first; syncPlaybackState below can replace it with the live
    // position when the service plays this track.
    restoreDownloadProgress(item.uri);
    updateGotoItem();
    updateMenuItems();
    syncPlaybackState();
    getActivityTitleForAnalytics();
    String trackedTitle = "Podcast (" + ActivityIdResolver.getActivityName(this, brandIndex) + ")";
  }

  /**
   * True whenever the service holds the same playlist, whatever its player state or current track.
   */
  private boolean isPlaylistPlaying() {
    if ((audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSameAs(servicePlaylist))
        return true;
    }
    return false;
  }

  /**
   * Same playlist and the service's current track is the shown one; the player may still be
   * stopped or paused.
   */
  private boolean isCurrentTrackPlaying() {
    if ((audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSameAs(servicePlaylist) && (audioService.currentTrackIndex == trackIndex)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares with the playlist's own current index, not the service's.
   */
  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * A null or empty uri never matches, even when getCurrentFile returns an empty string.
   */
  private boolean isCurrentFile(String uri) {
    return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile());
  }
  /**
   * Shows the go-to-current-track item when the service holds this playlist but the shown episode
   * is not its current one; the menu is invalidated only if the visibility actually changes.
   */
  private void updateGotoItem() {
    if (gotoItem != null) {
      boolean oldVisible = gotoItem.isVisible();
      boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
      if (oldVisible != newVisible) {
        gotoItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }
  /**
   * A saved position of 0 leaves the bar and time text as they are.
   */
  private void restoreDownloadProgress(final String uri) {
    if (audioCacheService != null) {
      int savedProgress = audioCacheService.getProgress(uri);
      if (savedProgress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(savedProgress);
          String positionTime = TimeFormatter.formatMillis(savedProgress);
          setCurrentTime(positionTime);
        }
      }
    }
  }
  private void updateCacheStatus(String uri) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      setCacheStatus(status);
    }
  }
  /**
   * Uri of the shown item, or an empty string without a playlist or item; receivers reject empty
   * URIs before comparing with it.
   */
  private String getCurrentFile() {
    String uri = "";
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        uri = item.uri;
      }
    }
    return uri;
  }
  private void setStatusText(String text) {
    if (statusTextView == null)
      statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null)
      statusTextView.setText(text);
  }
  /**
   * Unlike the bar, the time text is reset even when the bar is absent.
   */
  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  /**
   * Handles player broadcasts: STATE_CHANGED updates buttons, blinking and status only for the
   * shown track, POSITION_CHANGED for the shown file moves the bar and saves the position,
   * TRACK_CHANGED follows the service to another track of this playlist, and ERROR sets the error
   * label.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
        int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
        // Any mismatch in player type, playlist, current index or item means the state belongs to
        // some other track, so this track is shown as not playing: bar at zero, play button,
        // blinking time.
        if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || (!currentItem.isSameAs(playlist.getCurrentItem()))) {
          resetSeekBar();
          setPlayPauseVisibility(false);
          startBlinking();
          return;
        }
        // The STATE extra must be the exact name of a PlayerState constant, as Enum.valueOf
        // requires.
        PlayerState state = PlayerState.valueOf(stateName);
        setPlayPauseVisibility(state == PlayerState.Playing);
        CacheStatus status;
        if (state == PlayerState.Playing) {
          updateSeekBar();
          startBlinking();
          // A stored cache status such as DOWNLOADED takes precedence over the generic PLAYING
          // label; only NONE falls back to it.
          status = getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING);
        } else if (state == PlayerState.Paused) {
          stopBlinking();
          status = CacheStatus.PAUSED;
        } else if (state == PlayerState.Stopped) {
          resetSeekBar();
          startBlinking();
          status = getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED);
        } else if (state == PlayerState.Preparing) {
          startBlinking();
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri)))) {
              setStatusText(getString(R.string.buffering));
            }
          }
          return;
        } else {
          return;
        }
        setCacheStatus(status);
        if (state == PlayerState.Playing) {
          updateGotoItem();
        }
      } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
        String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
        if (isCurrentFile(fileUri)) {
          int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            String positionTime = TimeFormatter.formatMillis(position);
            setCurrentTime(positionTime);
          }
          if (audioCacheService != null)
            audioCacheService.setProgress(fileUri, position);
        }
      } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Not used
      } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
        int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
        // Ignored when the service plays a different playlist, so this screen does not follow
        // playback of another podcast.
        if ((newTrackIndex != trackIndex) && isPlaylistPlaying())
          loadTrack(newTrackIndex);
      } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
        if (audioService != null)
          setCacheStatus(CacheStatus.ERROR);
      }
    }
  }
  /**
   * Handles cache broadcasts, each filtered to the shown file: status text, download bar and menu
   * visibility follow loads, downloads, deletions, cancellations, errors and status changes.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
        // Only the two cache file names this screen passes to the cache service trigger a menu
        // refresh.
        if ((filename != null) && (filename.equals("audio_cache.dat") || (filename.equals("Podcast_1585200176_f42cb59d1a_cache.dat")))) {
          updateMenuItems();
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            updateMenuItems();
          }
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            hideDownloadProgress();
            updateMenuItems();
            setCacheStatus(CacheStatus.DOWNLOADED);
            if ((fromUri != null) && (audioCacheService != null) && playlist != null) { // store the new status, with the current position if known
              // -1 means no known position, as when the service is not on this track. With a
              // position, the status and position are stored together. Without one, only the status
              // is stored.
              int currentPosition = -1;
              if (isCurrentTrackPlaying())
                currentPosition = audioService.getPosition();
              // Example: the service playing this track at 42,000 ms stores DOWNLOADED together
              // with 42,000; a stopped service stores only DOWNLOADED and keeps the earlier
              // position.
              if (currentPosition != -1) {
                audioCacheService.setProgress(fromUri, currentPosition, CacheStatus.DOWNLOADED);
              } else {
                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            // The deleted text shows for 4.5 seconds, then the runnable replaces it with the
            // player state or the stored cache status and refreshes the menu.
            setStatusText(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // The services are read when the runnable runs; if onStop has cleared both by
                  // then, only the menu items are updated.
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setCacheStatus(CacheStatus.PLAYING);
                    } else if (audioService.isPaused()) {
                      setCacheStatus(CacheStatus.PAUSED);
                    } else if (audioCacheService != null) {
                      setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                    }
                  } else if (audioCacheService != null) {
                    setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast_1585200176_f42cb59d1a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            setCacheStatus(CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
            // A message from the cache service is shown inside error_message; without one the
            // generic ERROR label is used.
            if ((message != null) && (message.length() > 0)) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setCacheStatus(CacheStatus.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action carries the file in the FILE extra, not FROM_URI.
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            String statusString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
            if (statusString != null) {
              // STATUS must be the exact name of a CacheStatus constant.
              CacheStatus status = CacheStatus.valueOf(statusString);
              setCacheStatus(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }
  /**
   * Shows byte-level progress for the shown file's download and ends the progress display on
   * cancel or error.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri == null) || (fromUri.length() == 0) || (!fromUri.equals(getCurrentFile())))
          return;
        long progress = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
        long total = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
        // With a known total, the text shows done and total and the bar runs in kilobytes, hiding
        // once both kilobyte counts are equal; with a total of 0 only the amount downloaded is
        // shown and the bar is left as it was.
        if (total > 0) {
          String statusText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
          setStatusText(statusText);
          // ProgressBar takes int values, so the long byte counts are converted to kilobytes
          // first.
          int kbProgress = TimeFormatter.toKilobytes(progress);
          int kbTotal = TimeFormatter.toKilobytes(total);
          if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          if (downloadProgress != null) {
            downloadProgress.setMax(kbTotal);
            downloadProgress.setProgress(kbProgress);
            if (kbProgress < kbTotal) {
              downloadProgress.setVisibility(View.VISIBLE);
            } else {
              downloadProgress.setVisibility(View.GONE);
            }
          }
        } else {
          String statusText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
          setStatusText(statusText);
        }
        updateMenuItems();
      } else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            setCacheStatus(CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFile())) {
            String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
            if ((message != null) && (message.length() > 0)) {
              setStatusText(context.getString(R.string.error_message, message));
            } else {
              setCacheStatus(CacheStatus.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }
  /**
   * STOPPED and READY clear the status text; every other status shows its label.
   */
  private void setCacheStatus(CacheStatus status) {
    if (statusTextView == null)
      statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
        statusTextView.setText("");
      } else {
        statusTextView.setText(status.getLabel(this));
      }
    }
  }
  /**
   * NONE while the cache service is not bound.
   */
  private CacheStatus getCacheStatus(String uri) {
    CacheStatus status = CacheStatus.NONE;
    if (audioCacheService != null)
      status = audioCacheService.getStatus(uri);
    return status;
  }
  /**
   * Example: an unbound cache, or a file with status NONE, gives orStatus; a file marked
   * DOWNLOADED stays DOWNLOADED.
   */
  private CacheStatus getCacheStatusOr(String uri, CacheStatus orStatus) {
    CacheStatus status = CacheStatus.NONE;
    if (audioCacheService != null)
      status = audioCacheService.getStatus(uri);
    if (status == CacheStatus.NONE)
      status = orStatus;
    return status;
  }
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null)
      return false;
    CacheStatus status = audioCacheService.getStatus(uri);
    return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
  }
  private boolean isDownloading(String uri) {
    if (audioCacheService == null)
      return false;
    CacheStatus status = audioCacheService.getStatus(uri);
    return (status == CacheStatus.DOWNLOADING);
  }
  /**
   * Allows a download for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for
   * instance NONE, CANCELLED, ERROR or STREAMING; false while the cache service is unbound.
   */
  private boolean canDownload(String uri) {
    if (audioCacheService == null)
      return false;
    CacheStatus status = audioCacheService.getStatus(uri);
    return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
  }
  /**
   * Syncs download, cancel and delete visibility with the cache and invalidates the menu only if
   * one of them changed, so frequent progress broadcasts do not rebuild it each time; without a
   * cache service or playlist all three are hidden.
   */
  private void updateMenuItems() {
    boolean needsSupportInvalidateOptionsMenu = false;
    if ((audioCacheService != null) && (playlist != null)) {
      String uri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadable = ((item != null) && (item.isRemote()));
      // available means a remote item with no downloaded copy; delete is offered in exactly the
      // opposite case for remote items.
      boolean available = downloadable && !audioCacheService.isDownloaded(uri);
      if (downloadItem != null) {
        boolean newVisible = available && canDownload(uri);
        if (downloadItem.isVisible() != newVisible) {
          needsSupportInvalidateOptionsMenu = true;
          downloadItem.setVisible(newVisible);
        }
      }
      if (cancelDownloadItem != null) {
        boolean newVisible = available && isDownloading(uri);
        if (cancelDownloadItem.isVisible() != newVisible) {
          needsSupportInvalidateOptionsMenu = true;
          cancelDownloadItem.setVisible(newVisible);
        }
      }
      if (deleteItem != null) {
        boolean newVisible = downloadable && audioCacheService.isDownloaded(getCurrentFile());
        if (deleteItem.isVisible() != newVisible) {
          needsSupportInvalidateOptionsMenu = true;
          deleteItem.setVisible(newVisible);
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        needsSupportInvalidateOptionsMenu = true;
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        needsSupportInvalidateOptionsMenu = true;
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        needsSupportInvalidateOptionsMenu = true;
        deleteItem.setVisible(false);
      }
    }
    if (needsSupportInvalidateOptionsMenu)
      supportInvalidateOptionsMenu();
  }
  /**
   * Applies the service's current state the same way the STATE_CHANGED handler does, but without
   * checking that the service is on the shown track; Preparing sets the buffering text and returns
   * early.
   */
  private void syncPlaybackState() {
    if (audioService == null) {
      return;
    }

    setPlayPauseVisibility(audioService.isPlaying());

    CacheStatus status;
    PlayerState state = audioService.getState();
    if (state == PlayerState.Playing) {
      updateSeekBar();
      startBlinking();
      status = getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING);
    } else if (state == PlayerState.Paused) {
      stopBlinking();
      status = CacheStatus.PAUSED;
    } else if (state == PlayerState.Stopped) {
      resetSeekBar();
      startBlinking();
      status = getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED);
    } else if (state == PlayerState.Preparing) {
      startBlinking();
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri)))) {
          setStatusText(getString(R.string.buffering));
        }
      }
      return;
    } else {
      return;
    }
    setCacheStatus(status);
  }
  /**
   * Click action of the play button and of the button area; uses the play mode read from
   * preferences.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      playTrack(playerType);
      getActivityTitleForAnalytics();
    }
  }
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * play means playback is running: the pause button is shown and a click anywhere in the button
   * area pauses; otherwise the play button is shown and the area starts playback.
   */
  private void setPlayPauseVisibility(boolean play) {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(play ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1585200176_f42cb59d1a_activity_title);
    
    // Inflates the episode controls into the music_controls stub; setInflatedId(View.NO_ID) keeps
    // the id of the inflated layout's root.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.episode_controls);
      controls.setInflatedId(View.NO_ID);
      View childView = controls.inflate();
      if (childView == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Buttons get click listeners and all three views get the context menu, which
    // onCreateContextMenu builds from the current state.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // -1 makes applyToolbarColor read the text color from the theme.
    int currentColor = -1;
    if (brandIndex == -1) {
      brandIndex = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a");
    }
    
    if (savedInstanceState != null) {
      // The restored index is loaded by onStart, which reloads trackIndex whenever it is not -1.
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (trackIndex != -1))
        loadTrack(trackIndex);
    }
    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1585200176_f42cb59d1a_PlaylistManager.getCurrentPlaylist();
        loadTrack(intentTrackIndex);
      }
    }
    
    // Ad support
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Set "volume" keys to control music streaming volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    applyToolbarColor(currentColor);
  }
  /**
   * Keeps the goto, download, cancel and delete items for later visibility updates; share is
   * pinned to the toolbar when shareAvailable is set, otherwise removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareAvailable) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  /**
   * Recomputes every item's visibility whenever the menu is prepared; unlike updateMenuItems, the
   * cancel item also shows for QUEUED downloads, and downloadEnabled false hides all three
   * download items.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoItem != null) {
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
        int currentTrackIndex = playlist.getCurrentIndex();
        // Goto is offered when the service holds this playlist and its current index is set and
        // differs from the shown track.
        gotoItem.setVisible(samePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
      } else {
        gotoItem.setVisible(false);
      }
    }
    if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
      String uri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadable = ((item != null) && (item.isRemote()));
      boolean available = downloadable && !audioCacheService.isDownloaded(uri);
      if (downloadItem != null) {
        downloadItem.setVisible(available && canDownload(uri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(available && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(downloadable && audioCacheService.isDownloaded(getCurrentFile()));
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
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      // Rewind sets the service position to 0 and stores 0 for the playlist's current item, the
      // service's track; the bar resets only when that is also the shown track.
      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.stop:
        // Stop is sent only when the service plays this playlist.
        if (isPlaylistPlaying()) {
          intent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case R.id.share:
        // The shared text fills listening_to with "title (artist, album, date) uri", leaving out
        // empty parts. Example: title T, album B and a readable date D give "T (B, D) uri". With a
        // playlist but no item at trackIndex the filled value is an empty string; without a
        // playlist it is the activity title.
        String shareMessage = "";
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String titleText = getTitle().toString();
        if (playlist != null) {
          AudioItem shareItem = playlist.getItem(trackIndex);
          if (shareItem != null) {
            String title = shareItem.title;
            String artist = shareItem.artist;
            String album = shareItem.album;
            String date = shareItem.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            if (hasArtist || hasAlbum || hasDate) {
              title += " (";
              if (hasArtist) {
                title += artist;
                if (hasAlbum) {
                  title += ", " + album;
                }
                if (hasDate) {
                  // A date that cannot be parsed is left out while the parentheses remain.
                  Date trackDate = DateParser.parse(date);
                  if (trackDate != null)
                    title += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              } else if (hasAlbum) {
                title += album;
                if (hasDate) {
                  Date trackDate = DateParser.parse(date);
                  if (trackDate != null)
                    title += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              } else if (hasDate) {
                Date trackDate = DateParser.parse(date);
                if (trackDate != null)
                  title += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
              title += ")";
            }
            title += " ";
            title += shareItem.uri;
            shareMessage = title;
          }
          titleText = shareMessage;
        }
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
        startActivity(intent);
        return true;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          // Jumps to the playlist's current track; -1 means there is none and a toast is shown.
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            loadTrack(currentTrackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.download:
        // Without a bound cache service the download is requested by intent, which also starts the
        // service.
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        // Cancelling needs the bound service; while unbound this choice does nothing.
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Handles the context-menu ids defined below, mirroring the options-menu actions and adding
   * play, pause, stream and download-and-play.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case ID_PLAY:
        playTrack(playerType);
        getActivityTitleForAnalytics();
        return true;
      case ID_PAUSE:
        // Pause applies only when the service is on the shown track.
        if (isCurrentTrackPlaying())
          pausePlayback();
        return true;
      case ID_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case ID_DOWNLOAD_AND_PLAY:
        // Downloads and then plays through a pending intent for the shown track; while unbound,
        // the intent travels in AUTOPLAY_INTENT with AUTOPLAY true.
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            int intentId = IdGenerator.nextId();
            PendingIntent playIntent = Podcast_1585200176_f42cb59d1a.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, intentId);
            if (audioCacheService != null) {
              audioCacheService.download(getCurrentFile(), false, true, playIntent);
            } else {
              intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFile());
              intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
              intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case ID_STREAM:
        // Streams regardless of the default play mode.
        playTrack(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        return true;
      case ID_STOP:
        if (isPlaylistPlaying()) {
          intent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case ID_CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      case ID_DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      case ID_REWIND:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Ids of the context-menu items built in onCreateContextMenu and handled in
   * onContextItemSelected; they must stay distinct from each other.
   */
  private static final int ID_PLAY = 15;
  private static final int ID_PAUSE = 16;
  private static final int ID_STOP = 17;
  private static final int ID_STREAM = 14;
  private static final int ID_DOWNLOAD = 12;
  private static final int ID_DOWNLOAD_AND_PLAY = 11;
  private static final int ID_CANCEL_DOWNLOAD = 13;
  private static final int ID_DELETE = 19;
  private static final int ID_REWIND = 18;

  /**
   * An id already present in the menu is not added again, so an item is never listed twice.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    if (menu.findItem(id) == null)
      menu.add(Menu.NONE, id, Menu.NONE, titleId);
  }
  /**
   * Built each time a registered view is long-pressed; items depend on the cache status and on
   * whether the service plays the shown track. Without a bound cache service or a playlist only
   * the header title is set.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // Remote episodes with no downloaded copy get download, cancel and stream choices; every
      // other case gets the plain play controls.
      if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
        // download and play
        if (downloadEnabled && canDownload(getCurrentFile())) {
          addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          // download
          addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        // stream
        boolean canPlayStream = (audioCacheService != null) && (getCacheStatus(getCurrentFile()) != CacheStatus.STREAMING) && (getCacheStatus(getCurrentFile()) != CacheStatus.DOWNLOADING) && (getCacheStatus(getCurrentFile()) != CacheStatus.DOWNLOADED) && (getCacheStatus(getCurrentFile()) != CacheStatus.PLAYING) && (getCacheStatus(getCurrentFile()) != CacheStatus.PAUSED);
        if (canPlayStream)
          addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
        // pause
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
        }
        // stop
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        // With no player service, isCurrentTrackPlaying is false, so only Play is added and the
        // service is never dereferenced.
        if (audioService == null) {
          // play
          if (!isCurrentTrackPlaying() || (!audioService.isPlaying())) {
            addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          // play
          if (!isCurrentTrackPlaying() || (!audioService.isPlaying())) {
            addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
          }
          // pause
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
          }
          // stop
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
          }
        }
      }
      // rewind
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
      }
      // delete
      if (audioCacheService.isDownloaded(getCurrentFile())) {
        addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * The playlist and track are loaded first so that the service connections find trackIndex set;
   * then both services are bound, the receivers registered and the seek bar refreshed.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (playlist == null) {
      // The screen shows whatever playlist the manager currently holds; one set earlier is kept
      // across stops, since onStop leaves playlist as it is.
      playlist = Podcast_1585200176_f42cb59d1a_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      int loadTrackIndex = -1;
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          loadTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (loadTrackIndex != -1)
            loadTrack(loadTrackIndex);
        }
      }
    }

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The player service is only bound here, not started; startPlayback starts it when playback
    // begins.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after onStop unbinds it.
    if (!audioCacheBound && !audioCacheStarting) {
      audioCacheStarting = true;
      Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      audioCacheService.setItem("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast_1585200176_f42cb59d1a_cache.dat");
    }

    // Receivers are created and registered only when null, and onStop unregisters and nulls them,
    // so each start registers exactly one of each.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
    }

    if (audioCacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
    }
    
    // Refreshed now; if the services are still connecting, their callbacks refresh the bar and
    // saved position again.
    updateSeekBar();
  }
  @Override
  public void onStop() {
    super.onStop();
    // Saved before unbinding, while audioCacheService still points to the bound service.
    AudioCacheService.saveCache(this, audioCacheService);
    // Unbinds even while the connection is pending, and clears the flags so the next onStart binds
    // again.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
      audioService = null;
    }
    if (audioCacheBound || audioCacheStarting) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarting = false;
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
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    // Cleared so the next start looks these views up again.
    statusTextView = null;
    seekBar = null;
  }
  @Override
  public void onDestroy() {
    // Stops the blinker before the activity is destroyed.
    stopBlinking();
    super.onDestroy();
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * A new intent takes the manager's current playlist, if any, and shows the requested track; with
   * no TRACK_INDEX the shown track stays.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist intentPlaylist = Podcast_1585200176_f42cb59d1a_PlaylistManager.getCurrentPlaylist();
      if (intentPlaylist != null)
        playlist = intentPlaylist;
      int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (intentTrackIndex != -1)
        loadTrack(intentTrackIndex);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save the user's current track index
    savedInstanceState.putInt("Track", trackIndex);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1585200176_f42cb59d1a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    // -1 means the default toolbar color: backgrounds stay unchanged while the text color is still
    // applied, and a titleTextColor of -1 makes applyToolbarColor read it from the theme.
    if (toolbarColor != -1) { // non-default color
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout;
      controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
      controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(titleTextColor);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Repeats the content ad load done in onCreate.
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
