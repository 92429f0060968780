/*
 * Shows one episode from a shared playlist and controls its playback, download and cache state
 * through two bound services. onStart picks the playlist and track, binds the audio and cache
 * services and registers three local broadcast receivers; onStop undoes each of these. Clicks and
 * both menus call play, pausePlayback or cache actions, which call the services or send them
 * intents. The services answer with broadcasts that the receivers match against the shown track's
 * URI before updating the status text, seek bar, buttons and menu items. audioService,
 * cacheService, playlist and trackIndex are shared by all of these paths, and both service fields
 * are null while unbound.
 */
package com.SoldeDex.andapps18;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast2129_Episode extends AndromoActivity {
    /**
     * Shared by every instance; set in the static block at the end of the class and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Static switch read by both menus: while it is false the download entries are never offered.
     * The static block sets it to true.
     */
    private static boolean downloadAllowed;
    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; showTrack reads it
     * afterwards.
     */
    int activityId;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack sets
     * a real value, and only after the playlist confirms an item exists there. onSaveInstanceState
     * keeps it under "Track".
     */
    private int trackIndex;
    private boolean shareVisible;
    private int toolbarColor;
    /**
     * Mode used by the play button and context item 15. It is STREAM until onStart reads the
     * preference, and it decides whether an uncached remote item streams or is downloaded first.
     */
    private PlayerType playerType;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * True from the bindService call until onStop. This stops onStart from binding twice while a
     * connection is pending, and lets onStop unbind even when onServiceConnected never arrived.
     */
    private boolean bindRequested;
    /**
     * Set only after onServiceConnected gets a non-null service from the binder.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Does for the cache service what bindRequested does for the audio service: set before
     * startService and bindService in onStart, cleared in onStop.
     */
    private boolean cacheStarted;
    private SeekBar seekBar;
    /**
     * The visibility the blink runnable gives the current-time view on its next tick; it flips on
     * every tick.
     */
    private boolean statusBlinkOn;
    private TextView currentTimeView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeView;
    private Playlist playlist;
    private Blinker blinker;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, and every method that touches
     * them checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;



    /**
     * Runs the delayed status restore after a cached file is deleted. A no-argument Handler is
     * tied to the looper of the thread that builds the activity.
     */
    private final Handler uiHandler = new Handler();

    private Podcast2129_Episode.PlayClickListener playClickListener;
    private Podcast2129_Episode.PauseClickListener pauseClickListener;
    private int tintColor;

    /**
     * Decides on connect which playlist the service and this screen share, so both refer to the
     * same track index and player state afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service)
        {
            ServiceBinder myBinder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() can return null. In
            // that case the method returns early, serviceBound stays false and audioService stays
            // null, so every isPlaying-style check keeps seeing no service.
            Podcast2129_Episode.this.audioService = (AudioService) myBinder.serviceReference.get();

            if (audioService == null) {
              return;
            }

            Podcast2129_Episode.this.serviceBound = true;

            // Shows the service's live position and duration when it is already on this track, and
            // the stored progress otherwise.
            updateSeekBar();

            if (Podcast2129_Episode.this.playlist != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(Podcast2129_Episode.this.playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (Podcast2129_Episode.this.playlist.isSameAs(nowPlaying)) {
                        // Using the service's own instance means getCurrentIndex and
                        // getCurrentItem on this.playlist follow the service's track changes from
                        // here on.
                        Podcast2129_Episode.this.playlist = nowPlaying;
                    }
                    else if (nowPlaying.playerState != AudioService.PlayerState.Preparing &&
                        nowPlaying.playerState != AudioService.PlayerState.Playing &&
                        nowPlaying.playerState != AudioService.PlayerState.Paused)
                    {
                        // Reached only when the service holds a different playlist that is not
                        // preparing, playing or paused. An idle playlist from elsewhere is
                        // replaced, while one that is in use keeps playing untouched.
                        audioService.setPlaylist(Podcast2129_Episode.this.playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on whether this playlist is now the service's, so the
                // menu is rebuilt after the reconciliation above.
                supportInvalidateOptionsMenu();

                // A paused episode is signalled by blinking the current time. This restarts the
                // blink that onStop stopped, but only when the paused item is the one on screen.
                if (audioService != null &&
                    Podcast2129_Episode.this.playlist.getCurrentIndex() == Podcast2129_Episode.this.trackIndex &&
                    audioService.state == AudioService.PlayerState.Paused)
                {
                    AudioItem currentItem = Podcast2129_Episode.this.playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            }
            else {
                Playlist nowPlaying = audioService.getPlaylist();

                // 2 is the same value this activity writes into playerType and into its start
                // intent, so only playlists started under that type are taken over.
                if (nowPlaying != null && nowPlaying.size() > 0 && audioService.getPlayerType() == 2) {
                    String localClassName = Podcast2129_Episode.this.getClass().getName();

                    // Accepts an exact match with the recorded activity class or a class name that
                    // contains the recorded fragment. A playlist recorded for another activity is
                    // ignored and the screen stays without a track.
                    if ((localClassName.equals(nowPlaying.activityClassName)) ||
                            (localClassName.contains(nowPlaying.classNameFragment)))
                    {
                        Podcast2129_Episode.this.playlist = nowPlaying;
                        // Shows whatever track the service is on, which also sets trackIndex.
                        Podcast2129_Episode.this.showTrack(Podcast2129_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	// Android calls this when the service's process goes away, not on unbindService.
        	// bindRequested stays true, so onStart does not bind again until onStop has cleared
        	// it.
        	Podcast2129_Episode.this.serviceBound = false;
        	Podcast2129_Episode.this.audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	// Same binder pattern as the audio connection, but cacheBound is set even when get()
        	// returns null. Either way, onStart will not start the cache service again before
        	// onStop.
        	ServiceBinder binder = (ServiceBinder) service;
        	Podcast2129_Episode.this.cacheService = (AudioCacheService) binder.serviceReference.get();
        	Podcast2129_Episode.this.cacheBound = true;

        	if (Podcast2129_Episode.this.cacheService != null) {
				// onStart repeats these two calls when the service is already bound, so they run
				// on every start of the screen.
				Podcast2129_Episode.this.cacheService.setItem("audio_cache.dat");
				Podcast2129_Episode.this.cacheService.mergeAndDelete("Podcast2129_cache.dat");
	
        		if (Podcast2129_Episode.this.playlist != null) {
                    // Uses trackIndex rather than the playlist's current index, because the screen
                    // may show a track other than the one being played.
                    AudioItem currentItem = Podcast2129_Episode.this.playlist.getItem(Podcast2129_Episode.this.trackIndex);

        			if (currentItem != null) {
                        Podcast2129_Episode.this.refreshCacheStatus(currentItem.uri);

                        // A saved position is restored only when the service has not already
                        // prepared this track. Otherwise the stored value would overwrite the live position
                        // the seek bar shows.
                        boolean isCurrentTrack = Podcast2129_Episode.this.audioService != null &&
                            Podcast2129_Episode.this.audioService.isPrepared() &&
                            Podcast2129_Episode.this.playlist.isSameAs(Podcast2129_Episode.this.audioService.getPlaylist()) &&
                                Podcast2129_Episode.this.audioService.currentTrackIndex == Podcast2129_Episode.this.trackIndex;

                        if (!isCurrentTrack) {
                            Podcast2129_Episode.this.restoreProgress(currentItem.uri);
                        }
                    }
        			// The menu items depend on the cache status just loaded; for example, Download
        			// hides once the file is already cached.
        			Podcast2129_Episode.this.refreshOptionsMenu();
        		}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	Podcast2129_Episode.this.cacheBound = false;
        	Podcast2129_Episode.this.cacheService = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. Each audio service broadcast is applied
     * only when it concerns the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
                // stateString must name an AudioService.PlayerState constant; Enum.valueOf throws
                // for null or for an unknown name.
                String stateString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");

                // Applies only for player type 2, when the playlist's current index is the shown
                // track and the broadcast item matches it. For example, a current index of 4 while
                // track 2 is shown takes the else path and gives this screen a stopped look.
                if (playerTypeValue == 2 &&
                    Podcast2129_Episode.this.playlist != null && currentItem != null &&
                    Podcast2129_Episode.this.playlist.getCurrentIndex() == Podcast2129_Episode.this.trackIndex &&
                    currentItem.isSameAs(Podcast2129_Episode.this.playlist.getCurrentItem()))
                {
                    Podcast2129_Episode.this.updatePlayerState(AudioService.PlayerState.valueOf(stateString));

                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                    	// Playing can move the playlist's current index, so the goto-current-track
                    	// item is rechecked.
                    	Podcast2129_Episode.this.updateGotoVisibility();
                    }
                }
                else {
                    Podcast2129_Episode.this.resetProgress();
                	Podcast2129_Episode.this.setControlsPlaying(false);
                    Podcast2129_Episode.this.stopBlink();
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");

                // isCurrentUri rejects null or empty names, so a broadcast without a file extra is
                // ignored.
                if (Podcast2129_Episode.this.isCurrentUri(fileName)) {
                    // The position is in milliseconds, the same unit that showTrack and
                    // updateSeekBar use for the seek bar's max.
                    int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);

                    if (Podcast2129_Episode.this.getSeekBar() != null) {
                    	Podcast2129_Episode.this.seekBar.setProgress(position);
                        Podcast2129_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (Podcast2129_Episode.this.cacheService != null) {
                        // Storing each position lets restoreProgress and updateSeekBar show the
                        // last spot after the service stops or the screen is reopened.
                        Podcast2129_Episode.this.cacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// not currently used
            }
            else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track while the service plays this
                // playlist. showTrack leaves everything unchanged when the playlist has no item at
                // that index, including the -1 default.
                if (index != Podcast2129_Episode.this.trackIndex && Podcast2129_Episode.this.isPlaylistPlaying()) {
                    Podcast2129_Episode.this.showTrack(index);
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
                if (Podcast2129_Episode.this.audioService != null) {
                	// Shown only while bound. The broadcast carries no URI, so the error label
                	// goes on whatever track is on screen.
                	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Set on the play button in onCreate, and on the buttons row by setControlsPlaying while not
     * playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            // Uses the preference-driven playerType, unlike context item 14, which always streams.
            Podcast2129_Episode.this.play(Podcast2129_Episode.this.playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set on the pause button, and on the buttons row while playing. pausePlayback ignores the
     * click when the service is not on this track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            Podcast2129_Episode.this.pausePlayback();
        }
    }

    /**
     * Follows the cache service's broadcasts and refreshes the status, progress bar and menu for
     * the shown episode. Every branch except LOADED first compares the broadcast URI with
     * getCurrentUri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");

                // LOADED is acted on only for the two cache file names the cache connection hands
                // to the service.
                if (cacheFileName != null &&
                       (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast2129_cache.dat")))
                {
                    Podcast2129_Episode.this.refreshOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                // The non-empty check matters because getCurrentUri returns an empty string when
                // no track is shown, and an empty URI would then match it.
                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

	                if (uri.equals(currentUri)) {
	                	Podcast2129_Episode.this.refreshOptionsMenu();
	                }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

	                if (uri.equals(currentUri)) {
	                	Podcast2129_Episode.this.hideDownloadProgress();
	                	Podcast2129_Episode.this.refreshOptionsMenu();
	                	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        // The DOWNLOADED status is stored together with the current playback
                        // position when the service is on this track.
                        Podcast2129_Episode.this.saveDownloadStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
	                }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

	                if (uri.equals(currentUri)) {
	                	// The deleted message is temporary: after 4500 ms the runnable below
	                	// replaces it with the actual state.
	                	Podcast2129_Episode.this.setStatusText(context.getString(R.string.status_deleted));

                        if (Podcast2129_Episode.this.uiHandler != null) {
                            // When the runnable runs, playback state wins over cache state.
                            // Playing or paused comes from the audio service, and only otherwise
                            // is the cache status shown, for the URI current at run time.
                            Podcast2129_Episode.this.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (Podcast2129_Episode.this.audioService != null) {
                                        if (Podcast2129_Episode.this.audioService.isPlaying()) {
                                            Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (Podcast2129_Episode.this.audioService.isPaused()) {
                                            Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (Podcast2129_Episode.this.cacheService != null) {
                                            Podcast2129_Episode.this.showCacheStatus(Podcast2129_Episode.this.cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else if (Podcast2129_Episode.this.cacheService != null) {
                                        Podcast2129_Episode.this.showCacheStatus(Podcast2129_Episode.this.cacheService.getStatus(getCurrentUri()));
                                    }

                                    // Deleting changes which of Download and Delete apply, so the
                                    // menu is refreshed after the delay as well.
                                    Podcast2129_Episode.this.refreshOptionsMenu();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast2129_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

                	if (uri.equals(currentUri)) {

                    	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    	Podcast2129_Episode.this.refreshOptionsMenu();
                	}
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

                	if (uri.equals(currentUri)) {
                        // A non-empty message is shown inside the error_message string; without
                        // one, the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");

                    	if (errorMessage != null && errorMessage.length() > 0) {
                        	Podcast2129_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    	}
                    	else {
	                    	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
	                    }

	                    Podcast2129_Episode.this.refreshOptionsMenu();
                	}
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");

                if (fileName != null && fileName.length() > 0) {
	                String currentUri = Podcast2129_Episode.this.getCurrentUri();

	                if (fileName.equals(currentUri)) {
	                	// A missing status extra is skipped, but a present one must name a
	                	// CacheItem.CacheStatus constant, or valueOf throws.
	                	String statusString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");

                        if (statusString != null) {
	                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

	                        Podcast2129_Episode.this.showCacheStatus(status);
	                        Podcast2129_Episode.this.refreshOptionsMenu();
                        }
	                }
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown episode
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

                	if (uri.equals(currentUri)) {
	                	// Both counts are bytes. total stays 0 when the extra is absent, and that
	                	// is how an unknown size is told apart.
	                	long progress = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
	                	long total = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);

		                // With a known total, the text reads as x of y and the bar fills, e.g.
		                // 1048576 of 4194304 bytes. With a total of 0, only the bytes so far are
		                // shown and the bar is left as it was.
		                if (total > 0) {
		                	Podcast2129_Episode.this.setStatusText(TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

		                	// ProgressBar takes int values, so both long counts go through
		                	// TimeFormatter.toKilobytes before reaching it.
		                	Podcast2129_Episode.this.setDownloadProgress(TimeFormatter.toKilobytes(progress), TimeFormatter.toKilobytes(total));
		                }
		                else {
		                	Podcast2129_Episode.this.setStatusText(TimeFormatter.formatBytes(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize)));
		                }

		                // Runs on every progress broadcast, but refreshOptionsMenu rebuilds the
		                // menu only when a visibility actually changes.
		                Podcast2129_Episode.this.refreshOptionsMenu();
		            }
                }
            }
            else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

                	if (uri.equals(currentUri)) {
	                	// Cancel and error both hide the bar here; setDownloadProgress is the only
	                	// place that shows it again.
	                	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
	                	Podcast2129_Episode.this.hideDownloadProgress();
                        Podcast2129_Episode.this.refreshOptionsMenu();
                	}
                }
            }
            else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    String currentUri = Podcast2129_Episode.this.getCurrentUri();

                	if (uri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");

                    	if (errorMessage != null && errorMessage.length() > 0) {
                        	Podcast2129_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    	}
                    	else {
	                    	Podcast2129_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
	                    }

	                    Podcast2129_Episode.this.hideDownloadProgress();
	                    Podcast2129_Episode.this.refreshOptionsMenu();
                	}
                }
            }
        }
    }

    /**
     * Looks the seek bar up lazily because onStop clears the field; callers use the field directly
     * after a non-null result.
     */
    private SeekBar getSeekBar() {
        if (Podcast2129_Episode.this.seekBar == null) {
        	Podcast2129_Episode.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return Podcast2129_Episode.this.seekBar;
    }

    /**
     * Starts with no track (-1), streaming as the play mode, and a fixed tint that applyTint
     * replaces in onCreate.
     */
    public Podcast2129_Episode()
    {
        this.activityId = -1;
        Podcast2129_Episode.this.trackIndex = -1;
        Podcast2129_Episode.this.shareVisible = false;
        Podcast2129_Episode.this.playerType = PlayerType.STREAM;
        Podcast2129_Episode.this.tintColor = -536870913;
        Podcast2129_Episode.this.playClickListener = new PlayClickListener();
        Podcast2129_Episode.this.pauseClickListener = new PauseClickListener();
        // Each tick switches the current-time view between visible and invisible. Nothing happens
        // until setCurrentTime or another lookup has filled currentTimeView.
        Podcast2129_Episode.this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Podcast2129_Episode.this.currentTimeView != null) {
                    Podcast2129_Episode.this.currentTimeView.setVisibility(Podcast2129_Episode.this.statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Podcast2129_Episode.this.statusBlinkOn = !Podcast2129_Episode.this.statusBlinkOn;
                }
            }
        });
    }

    /**
     * Lets a known cache state override a playing or stopped label. A cached file shows its
     * status, e.g. DOWNLOADED, while NONE, or no cache service, returns defaultStatus.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (Podcast2129_Episode.this.cacheService != null) {
            status = Podcast2129_Episode.this.cacheService.getStatus(fileName);
        }

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return defaultStatus;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2129_activity_title);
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
     * The parent candidates come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added by onCreateContextMenu. Entries that break out of the switch reach
     * the getActivityTitleForAnalytics call and return true at the end. Those that return inside
     * the switch skip it, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;

        switch (item.getItemId()) {
            case 14: // Stream
                // Forces streaming for this one play, even when the preference is to download
                // first.
                play(PlayerType.STREAM);
                break;
            case 15: // Play
                play(playerType);
                break;
            case 16: // Pause
                // Ignored unless the service is on this exact track of this playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.SoldeDex.andapps18.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class));
                }
                return true;
            case 18: // Rewind
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying guarantees a non-null audioService here. The seek acts on
                    // whatever track the service is on, and the stored progress is reset for the
                    // playlist's current item.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        // The visible bar is reset only when the shown track is the one being
                        // rewound; otherwise it keeps this track's own stored position.
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a fresh id for its pending intent,
                        // which the cache service receives as the autoplay intent.
                        int notificationCode = IdGenerator.nextId();
                        PendingIntent playEpisode = Podcast2129.createPlayPendingIntent(
                                this,
                                playlist, trackIndex, audioItem.title, notificationCode);

                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, playEpisode);
                        }
                        else {
                            // Without a bound cache service, the same request goes out as an
                            // explicit start intent that carries the URI, the autoplay flag and
                            // the play intent as extras.
                            Intent startService = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
                            startService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                            startService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", playEpisode);
                            startService(startService);
                        }
                        // Breaks only when the track exists, so the trailing analytics call
                        // follows a real request; a missing track returns true below without it.
                        break;
                    }
                }
                return true;
            case 12: // Download
                // A plain download passes autoplay false, so the file is only cached.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent startService = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
                    startService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(startService);
                }
                return true;
            case 13: // Cancel download
                // Unlike download and delete, cancel has no start-intent path, so it does nothing
                // while the cache service is unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent startService = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
                    startService(startService);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2129_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Points the stub at the episode controls layout before inflating; a ViewStub can be
            // inflated only once.
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated root keeps the id it has in its layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons row opens the context menu built in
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

        // Resolved once per instance; the constructor leaves it at -1.
        if (this.activityId == -1) {
            this.activityId = ActivityIdResolver.getActivityId(this,
                    "com.SoldeDex.andapps18.Podcast2129");
        }

        // The restored index stays in trackIndex, so onStart shows that track rather than the
        // intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            Podcast2129_Episode.this.trackIndex = savedInstanceState.getInt("Track");

            if (Podcast2129_Episode.this.playlist != null && Podcast2129_Episode.this.trackIndex != -1) {
                showTrack(Podcast2129_Episode.this.trackIndex);
            }
        }

        if (Podcast2129_Episode.this.playlist != null && Podcast2129_Episode.this.trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast2129_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // The ad is loaded into its layout here and again in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint take the color from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Adds an entry only when its id is absent, so one menu never holds the same id twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
    {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only the header is set unless the cache service is bound and a playlist is set, because
        // every entry depends on the cache status.
        if (Podcast2129_Episode.this.cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // A remote episode that is not cached gets download, cancel, stream, pause and stop
            // entries, but no plain Play. Cached or local episodes fall to the branches below.
            if (item != null &&
                    item.isRemote() && !cacheService.isDownloaded(getCurrentUri()))
            {
                if (Podcast2129_Episode.downloadAllowed && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean canStream = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);

                    // Streaming is offered from states such as NONE, CANCELLED or ERROR. It is
                    // withheld while the file is streaming, downloading, cached, playing or
                    // paused.
                    canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // isPlayingCurrentTrack is false without a service, so the condition holds before
                // audioService is touched and only Play is added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar shows a position past 0 ms.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached file, whichever branch ran above.
            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps the four items whose visibility changes later, so refreshOptionsMenu and
     * updateGotoVisibility can toggle them without a menu lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shareVisible is set, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and the menu to a base-class overload, with true as the last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * For a reused instance, adopts the manager's current playlist when there is one and shows the
     * requested track. Without a TRACK_INDEX extra, the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            this.setIntent(intent);

            Playlist currentPlaylist = Podcast2129_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
            	this.playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    /**
     * share and preferences build an intent and break to the shared startActivity call at the end;
     * every other item returns inside the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent startActivity;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                String activityTitle = getTitle().toString();
                String trackTitle;
                String trackAlbum;
                String trackArtist;
                String trackDate;

                String shareTrackTitle = activityTitle;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackTitle = audioItem.title;
                        trackAlbum = audioItem.album;
                        trackArtist = audioItem.artist;
                        trackDate = audioItem.date;

                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasDate = trackDate != null && trackDate.length() > 0;

                        // The share text is the title, an optional parenthesised part and the URI.
                        // For example, title T with album S, artist A and a parsable date gives T
                        // (S, A, date), then a space and the URI. With no album, artist or date it
                        // is T, a space and the URI.
                        title = trackTitle;

                        if (hasAlbum || hasArtist || hasDate) {
                            title += " (";

                            if (hasAlbum) {
                                title += trackAlbum;

                                if (hasArtist) {
                                    title += ", " + trackArtist;
                                }

                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out rather than
                                    // shown raw.
                                    Date date = DateParser.parse(trackDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast2129_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                title += trackArtist;

                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast2129_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(trackDate);

                                if (date != null) {
                                    title += DateUtils.formatDateTime(Podcast2129_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;
                    }

                    shareTrackTitle = title;
                }

                startActivity = new Intent(android.content.Intent.ACTION_SEND);
                startActivity.setType("text/plain");
                // The whole line is wrapped in the listening_to string and sent as plain text.
                startActivity.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareTrackTitle));
                break;
            case R.id.stop:
                // This method changes no UI itself; the controls follow the service's
                // STATE_CHANGED broadcast.
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.SoldeDex.andapps18.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent startService = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
                    startService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(startService);
                }

                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent startService = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
                    startService(startService);
                }
                return true;
            case R.id.goto_current_track:
                // Every path below either shows a track and returns, or replaces -1 with one of
                // two messages before the toast.
                int messageId = -1;

                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // Jumps to the track the playlist reports as current. -1 means nothing is
                    // current, and a message is shown instead.
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(startActivity);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every managed item's visibility from scratch, unlike refreshOptionsMenu, which
     * applies only changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                // For example, the service playing this playlist at index 3 while index 1 is shown
                // makes the item visible. It hides when index 3 is shown or when another playlist
                // is playing.
                gotoTrackItem.setVisible(isPlaylistPlaying &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (Podcast2129_Episode.downloadAllowed && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // canCache covers remote episodes not yet cached. Download also needs canDownload, and
            // Cancel needs a queued or running download.
            boolean canCache = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
            }
        }
        else {
            // Without the download switch, a cache service or a playlist, all three cache items
            // are hidden.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back into trackIndex by onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on every return to the foreground; onStop undoes the bindings and registrations made
     * here.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Taken from the playlist manager unless onNewIntent already set one.
        if (playlist == null) {
        	playlist = Podcast2129_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex = -1;

            // A track already chosen, whether restored or from an earlier start, wins over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a changed preference applies after returning from the
        // preferences screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.bindRequested) {
            // Set before the bind so a second onStart, before onServiceConnected arrives, does not
            // bind again. onStop unbinds and clears it whether or not the connection completed.
            this.bindRequested = true;
            // Only binds: BIND_AUTO_CREATE creates the service if needed, and play later starts it
            // with startService so it outlives the binding.
            Intent startService = new Intent("com.SoldeDex.andapps18.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            startService.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            this.bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!Podcast2129_Episode.this.cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent startCacheService = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(startCacheService);
            this.bindService(startCacheService, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the cache service is already bound, the two calls from its onServiceConnected
            // are repeated instead.
            if (Podcast2129_Episode.this.cacheBound && Podcast2129_Episode.this.cacheService != null) {
				Podcast2129_Episode.this.cacheService.setItem("audio_cache.dat");
				Podcast2129_Episode.this.cacheService.mergeAndDelete("Podcast2129_cache.dat");
			}
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so registrations stay paired.
        if (audioReceiver == null) {
            // The actions listed here must match the strings compared in
            // AudioServiceReceiver.onReceive; an action left out of the filter never reaches it.
            IntentFilter audioReceiverFilter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter downloadReceiverFilter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
            downloadReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
            downloadReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
            downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadReceiverFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }

        // With no audio service yet, this only re-finds the seek bar cleared by onStop. The
        // connection callback calls it again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the cache before unbinding, while cacheService may still be set; the call is made
        // even when it is null.
        AudioCacheService.saveCache(this, cacheService);

        // bindRequested alone is enough to unbind, because onStart issued the bind even if
        // onServiceConnected never arrived.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
            this.audioService = null;
        }

        // cacheStarted covers a cache bind that was issued but never connected, in the same way as
        // bindRequested above.
        if (Podcast2129_Episode.this.cacheBound || cacheStarted) {
        	Podcast2129_Episode.this.unbindService(cacheConnection);
        	Podcast2129_Episode.this.cacheBound = false;
            Podcast2129_Episode.this.cacheStarted = false;
        	Podcast2129_Episode.this.cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blink is started again when the service reconnects after a restart. The time view
        // is shown again so it does not stay hidden partway through a blink.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clearing seekBar also ends the progressUpdater loop, because its next run finds the
        // field null and does not post again. Both views are looked up again when next needed.
        statusText = null;
        seekBar = null;
    }

    /**
     * A color of -1 means no swatch: the backgrounds stay as they are, and applyTint gets
     * textColor, which may itself send it to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
            	musicControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
            	episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTint(textColor);
    }

    /**
     * Applies one tint to the play and pause icons and to five text views. Opaque white is also
     * the int -1, so white cannot be passed directly and takes the theme path. When the theme
     * attribute does not resolve, the previous tint stays.
     */
    private void applyTint(int tintColor) {
    	// -1 means no explicit color: fall back to the toolbar theme's color
    	if (tintColor == -1) {

            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));

				this.tintColor = tintColor;
		    }
        }
        else {
        	this.tintColor = tintColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
        	// SRC_IN keeps the icon's shape and replaces its color with the tint.
        	playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
        	pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
        	currentTimeView.setTextColor(this.tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null) {
        	statusTextView.setTextColor(this.tintColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
        	totalTimeView.setTextColor(this.tintColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackTextView != null) {
        	trackTextView.setTextColor(this.tintColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if (dateTextView != null) {
        	dateTextView.setTextColor(this.tintColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starting, not just binding, keeps the service alive after the screen unbinds. When already
     * bound, updateSeekBar refreshes the bar and starts its polling if playback is running.
     */
    private void startAudio(Intent startService) {
        startService(startService);

        if (!serviceBound) {
            bindRequested = true;
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar is visible only while progress is below total: 512 of 2048 shows it, and 2048 of
     * 2048 hides it.
     */
    private void setDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a broadcast player state onto the buttons, blink, seek bar and status text.
     * refreshPlaybackUi applies the same mapping to the state read from the service.
     */
    private void updatePlayerState(AudioService.PlayerState state)
    {
        setControlsPlaying(state == AudioService.PlayerState.Playing);

        if (state == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopBlink();

            // While playing, a cache status such as DOWNLOADED takes precedence over the plain
            // PLAYING label.
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);

            showCacheStatus(status);
	    }
		else if (state == AudioService.PlayerState.Paused) {

            startBlink();

            showCacheStatus(CacheItem.CacheStatus.PAUSED);
	    }
		else if (state == AudioService.PlayerState.Stopped) {
            // Stopped zeroes the shown position. resolveCacheStatus lets a cached file show
            // DOWNLOADED instead of the blank that STOPPED produces.
            resetProgress();

            stopBlink();

            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);

            showCacheStatus(status);
	    }
	    else if (state == AudioService.PlayerState.Preparing) {
            stopBlink();

            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);

                // Buffering is shown only for a remote item that must come over the network; a
                // cached or local file gets no message.
                if (audioItem != null &&
                        audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
	    }
    }

    /**
     * Records status for uri, together with the live position when the service is on this track.
     * -1 marks no live position, so only the status is stored.
     */
    private void saveDownloadStatus(String uri, CacheItem.CacheStatus status) {
        if (uri == null || this.cacheService == null || this.playlist == null) {
            return;
        }

        int seekPosition = -1;

        if (this.audioService != null && isPlayingCurrentTrack()) {
            seekPosition = this.audioService.getPosition();
        }

        if (seekPosition != -1) {
            this.cacheService.setProgress(uri, seekPosition, status);
        }
        else {
            this.cacheService.setStatus(uri, status);
        }
    }

    /**
     * Playing hides play and shows pause. It also retargets the row click, so a tap anywhere on
     * the row does the opposite action.
     */
    private void setControlsPlaying(boolean playing)
    {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the shown track on the audio service, or asks the cache service to download it first,
     * depending on where the item lives and on the play mode.
     */
    private void play(PlayerType playerType)
    {
        // Does nothing without a playlist or for an index the playlist rejects, such as the
        // starting -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Handing over the playlist first lets a bound service index into it. With no service
        // bound yet, only the intent below carries the request.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            // Local and asset items play directly, resuming from the seek bar's position, which is
            // also stored as progress.
            if (item.isLocalFile() || item.isAsset()) {
                Intent startService = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                startService.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
                startService.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                // The bar holds milliseconds, so SEEK_TO resumes where the user left it; 90000
                // resumes at 1:30.
                int seekPosition = getSeekProgress();
                startService.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);

                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }

                showCacheStatus(CacheItem.CacheStatus.PLAYING);

                startAudio(startService);
            }
            else if (!item.isLiveStream() && item.isRemote()) {
                // Remote items that are not live streams need the cache service to choose between
                // cached play, streaming and downloading; without it a toast reports the cache as
                // unreachable. Live streams match neither branch above and are not started here.
                if (cacheService != null) {
                    if (cacheService.isDownloaded(item.uri)) {
                        Intent startService = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        startService.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
                        startService.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        startService.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                        // Even for a cached file, the label says STREAMING when the service is
                        // already streaming this same URI.
                        if (audioService != null &&
                                isCurrentUri(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming())
                        {
                            status = CacheItem.CacheStatus.STREAMING;
                        }

                        showCacheStatus(status);

                        startAudio(startService);
                    }
                    else if (playerType == PlayerType.STREAM) {
                        Intent startService = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        startService.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
                        startService.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        startService.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

                        // The reverse of the cached case: the label says PLAYING when the service
                        // already plays this URI from the cache.
                        if (audioService != null &&
                                isCurrentUri(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingFromCache())
                        {
                            status = CacheItem.CacheStatus.PLAYING;
                        }

                        showCacheStatus(status);

                        startAudio(startService);
                    }
                    else if (canDownload(item.uri)) {
                        String uri = item.uri;

                        if (uri != null && uri.length() > 0) {
                            // Downloading needs external storage; without it only a toast is shown
                            // and nothing is queued.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int position = getSeekProgress();

                                // Stores the bar position first, so the position is kept until the
                                // downloaded file is played.
                                cacheService.setProgress(item.uri, position);

                                // download reports failure through its return value. Here autoplay
                                // is true, with the play intent sent once the file is in, unlike the
                                // plain download menu actions.
                                if (!cacheService.download(uri, false, true, Podcast2129.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True unless the file is queued, downloading, cached or playing, so CANCELLED or ERROR allows
     * a retry. It is false without a cache service.
     */
    private boolean canDownload(String fileName)
    {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileName);

        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Ignores an index with no item, leaving trackIndex and the views unchanged. Otherwise it
     * fills the title, the position in the list, the date, the description and the artist rows,
     * then syncs cache status, progress, menus and playback controls.
     */
    private void showTrack(int index)
    {
        if (this.playlist == null) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);

        if (item == null) {
            return;
        }

        this.trackIndex = index;

        String description = item.description;
        String date = "";

        if (item.date != null && item.date.length() > 0) {
            Date episodeDate = DateParser.parse(item.date);
            Date now = new Date();

            if (episodeDate != null) {
                // A parsed date is shown relative to now with abbreviated units; an unparsable one
                // is shown as its raw text.
                date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);

        if (titleView != null) {
            titleView.setText(item.title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null) {
            // The position is shown counting from 1: index 0 of a 12-item list passes 1 and 12 to
            // the x_of_y string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(trackString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);

        if (descriptionView != null) {
            String descriptionText = description;

            // A null description gets the no_description text; an empty one is shown as empty.
            if (description == null) {
                descriptionText = getString(R.string.no_description);
            }

            descriptionView.setText(descriptionText);
        }

        TextView artistHeaderTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";

        if (artistText.length() > 0) {
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(item.uri);

        // The bar stays up only while a download is running, so switching tracks hides a bar left
        // from another episode.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is in seconds and the bar works in milliseconds, so 1800 s gives a max of
        // 1800000. With 0 or less, the previous max and total text remain.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Applied after the max is set, because the bar clamps a progress above its max.
        restoreProgress(item.uri);

        updateGotoVisibility();
        refreshOptionsMenu();
        refreshPlaybackUi();

        String subTitle = getActivityTitleForAnalytics();
        String trackName = "Podcast (" + ActivityIdResolver.getActivityName(this, this.activityId) + ")";
    }

    /**
     * True when the service's playlist is the one shown, whichever track the service is on.
     */
    private  boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName)
    {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileName);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index, not the service's, so it can be true with no service
     * bound.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileName);

        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying: the service must also be on trackIndex.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty names never match, even though getCurrentUri returns an empty string when no
     * track is shown.
     */
    private boolean isCurrentUri(String fileName)
    {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        String currentUri = getCurrentUri();

        return fileName.equals(currentUri);
    }

    private CacheItem.CacheStatus getCacheStatus(String filename)
    {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        }
        else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the label is stored before the
     * service reports back. Clicks for other tracks are ignored.
     */
    private void pausePlayback()
    {
        final boolean isCurrentTrack = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;

        if (isCurrentTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            startService(new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * In milliseconds; 0 when the bar cannot be found.
     */
    private int getSeekProgress()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusText(String text)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns an empty string rather than null when no track is shown, so callers can call equals
     * on the result.
     */
    private String getCurrentUri()
    {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                return currentItem.uri;
            }
        }

        return "";
    }

    private void refreshCacheStatus(String fileName)
    {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fileName));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive stored positions are applied; 0 leaves the bar where it is.
     */
    private void restoreProgress(String fileName)
    {
        if (cacheService != null) {
            int position = cacheService.getProgress(fileName);

            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Calls supportInvalidateOptionsMenu only when the goto item's visibility actually flips.
     */
    private void updateGotoVisibility()
    {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();

            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTimeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but only to items whose state
     * changes, and invalidates the menu at most once per call. Cancel here follows isDownloading,
     * while onPrepareOptionsMenu also counts a queued download.
     */
    private void refreshOptionsMenu()
    {
        boolean needInvalidate = false;

        if (Podcast2129_Episode.this.cacheService != null && Podcast2129_Episode.this.playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = Podcast2129_Episode.this.playlist.getItem(Podcast2129_Episode.this.trackIndex);
            boolean canCache = item != null && item.isRemote() && !cacheService.isDownloaded(currentUri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = canCache && canDownload(currentUri);

                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = canCache && isDownloading(currentUri);

                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentUri());

                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    needInvalidate = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, visible items are hidden and already hidden
            // ones are left alone.
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();

                if (wasVisible) {
                    downloadItem.setVisible(false);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();

                if (wasVisible) {
                    cancelDownloadItem.setVisible(false);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();

                if (wasVisible) {
                    deleteItem.setVisible(false);
                    needInvalidate = true;
                }
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String totalTimeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(totalTimeString);
        }
    }

    /**
     * Reads the service's own state for the shown track and applies the same mapping as
     * updatePlayerState; it does nothing while unbound.
     */
    private void refreshPlaybackUi()
    {
        if (Podcast2129_Episode.this.audioService != null) {
        	boolean isCurrentTrack = Podcast2129_Episode.this.isPlayingCurrentTrack();
        	boolean playing = isCurrentTrack && Podcast2129_Episode.this.audioService.isPlaying();

        	Podcast2129_Episode.this.setControlsPlaying(playing);

        	// state is null when the service is on another track, which falls to the last branch
        	// and only stops the blink.
        	AudioService.PlayerState state = isCurrentTrack ? Podcast2129_Episode.this.audioService.getState() : null;

        	if (state == AudioService.PlayerState.Playing) {
            	updateSeekBar();
                Podcast2129_Episode.this.stopBlink();

            	CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);

            	showCacheStatus(status);
        	}
			else if (state == AudioService.PlayerState.Paused) {
            	Podcast2129_Episode.this.startBlink();

            	showCacheStatus(CacheItem.CacheStatus.PAUSED);
        	}
			else if (state == AudioService.PlayerState.Stopped) {
            	Podcast2129_Episode.this.resetProgress();
            	Podcast2129_Episode.this.stopBlink();

            	CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);

            	showCacheStatus(status);
			}
            else if (state == AudioService.PlayerState.Preparing) {
            	Podcast2129_Episode.this.stopBlink();

            	if (Podcast2129_Episode.this.playlist != null) {
            		AudioItem currentItem = Podcast2129_Episode.this.playlist.getItem(Podcast2129_Episode.this.trackIndex);

            		if (currentItem != null &&
                            currentItem.isRemote() &&
                            (Podcast2129_Episode.this.cacheService == null || !Podcast2129_Episode.this.cacheService.isDownloaded(currentItem.uri)))
            		{
            			Podcast2129_Episode.this.setStatusText(getString(R.string.buffering));
            		}
            	}
            }
            else {
            	Podcast2129_Episode.this.stopBlink();
            }
        }
    }

    /**
     * Same reset as the STOPPED path. The time text goes to 0:00 even when no seek bar exists.
     */
    private void resetProgress()
    {
        if (Podcast2129_Episode.this.seekBar == null) {
        	Podcast2129_Episode.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (Podcast2129_Episode.this.seekBar != null) {
        	Podcast2129_Episode.this.seekBar.setProgress(0);
        }

        Podcast2129_Episode.this.setCurrentTime("0:00");
    }

    /**
     * Redraws the bar from the service each second while it plays. It stops re-posting when
     * paused, when the service is gone or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (isCurrentTrack) {
                            int position = audioService.getPosition();

                            if (position > 0) {
                                Podcast2129_Episode.this.seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.formatMillis(position));
                            }
                            else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        // Keeps polling while the service plays any track, even though only this
                        // track's position is drawn. A pause ends the loop, and updateSeekBar
                        // starts it again.
                        if (audioService.isPlaying()) {
                            Podcast2129_Episode.this.seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Re-reads the seek bar on every call and then needs a service. Prepared and on this track
     * gives live max, position and total time plus the polling loop; otherwise the stored progress
     * is shown.
     */
    private void updateSeekBar()
    {
        Podcast2129_Episode.this.seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null) {
              return;
            }

            int duration = 0;
            int position = 0;

            boolean isCurrentTrack = playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            // Live values need a prepared player on this very track; the service's duration, in
            // milliseconds, becomes the max.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();

                if (duration > 0) {
                	setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                	setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // Falls back to the cache service's stored position for the shown item, so a
                // paused-and-left episode reopens at its last spot.
                if (cacheService != null && audioItem != null) {
                    position = cacheService.getProgress(audioItem.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or an item, the bar is zeroed but the time text is
                    // left unchanged.
                    seekBar.setProgress(0);
                }
            }

            // Each call sets a new listener, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser)
                {
                    // Ignores programmatic changes, such as setProgress from polling, so they do
                    // not loop back into seekTo.
                    if (!fromUser) {
                        return;
                    }

                    if (audioService != null) {
                        boolean isCurrentTrack = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        // Dragging while another track plays moves only this screen's bar and
                        // stored progress; play later starts from there through getSeekProgress.
                        if (isCurrentTrack) {
                        	audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The buttons show pause only while the service plays this very track; any other case
            // shows play.
            if (audioService.isPlaying() && isCurrentTrack) {
                setControlsPlaying(true);
            }
            else {
                setControlsPlaying(false);
            }
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once currentTimeView exists. Forcing the view visible keeps the time from staying
     * hidden partway through a blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static {
    	// Runs once per class load, before any instance exists, so isParentReachable and both
    	// menus can rely on these values.
    	Podcast2129_Episode.parentChecker = new AndromoActivity.ParentChecker();
    	Podcast2129_Episode.downloadAllowed = true;
    }
}
