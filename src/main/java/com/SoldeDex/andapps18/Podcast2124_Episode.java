/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through a bound audio player service, a bound audio cache service and three local
 * broadcast receivers. onStart loads the playlist from the playlist manager, shows the track taken
 * from saved state or the TRACK_INDEX extra, binds both services and registers the receivers, and
 * onStop saves the cache, unbinds and unregisters them. Once connected, the player service
 * supplies the playlist it holds, its state and its position, and the cache service supplies each
 * URL's status, downloaded flag and stored resume point. showTrack is the central refresh: it
 * fills the header, shows the cache status, sets up the seek bar and syncs the play and pause
 * controls, and the receivers, menu commands and connection callbacks feed back into it or into
 * its helpers.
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

import java.util.Date;

/**
 * Extends the app's base activity, supplying its layout, analytics labels, toolbar colour hook and
 * parent lookup, while the playback logic lives in the private helpers below; currentTrackIndex
 * names the shown track, which can differ from the track the player is on.
 */
public class Podcast2124_Episode extends AndromoActivity {

    /**
     * Per-activity cache file. On each cache connection, and on each onStart that finds the cache
     * already bound, its entries are merged into the shared audio_cache.dat and then deleted. A
     * LOADED broadcast naming either file refreshes the download menu items.
     */
    private static final String DEFAULT_CACHE_FILENAME = "Podcast2124_cache.dat";

    // Whether the download commands are offered.
    private static boolean downloadsEnabled = true;

    // Audio player service.
    private AudioService playerService;
    /**
     * True only while a live player service is connected, from onServiceConnected until
     * onServiceDisconnected or onStop. Every helper that reads playerService also checks it for
     * null, so a false flag with a null service is the normal unbound state.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart or startAndBind, so a second onStart before the
     * connection arrives does not bind again. onStop unbinds when either flag is set, which also
     * releases a bind still waiting for its connection.
     */
    private boolean serviceBindRequested;

    /**
     * On connect, the service comes from the binder's serviceReference. With a playlist already
     * shown, the two playlists are reconciled: the service's instance is adopted when it is the
     * same playlist, ours is handed over when the service is empty or idle, and a busy service
     * holding another playlist is left alone. Without a playlist, the service's playlist is
     * adopted only when it has player type 2 and is tagged with this activity's class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // A null reference leaves serviceBound false, so onStart will still not bind again,
            // because serviceBindRequested stays set until onStop.
            if (playerService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar is bound before the playlists are reconciled, so it compares the
            // service against whatever playlist this activity held at that moment.
            bindSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's own instance means later reads such as getCurrentIndex
                    // on playlist see the index the player advances.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                            && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        // Service is idle: hand it our playlist.
                        playerService.setPlaylist(playlist);
                        // The value 2 is the same tag sent as PLAYER_TYPE in the bind and PLAY
                        // intents and required by the STATE_CHANGED handler and by the adoption
                        // branch further down.
                        playerService.playerType = 2;
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can reconsider Go to track now
                // that a service is connected.
                supportInvalidateOptionsMenu();
                // Restarts the paused-time blink only when the service is paused, the playlist's
                // current index equals the shown index and the current items match; e.g. shown
                // track 3 with the service paused on index 3 of the same item starts the blink.
                if (playerService != null && playlist.getCurrentIndex() == currentTrackIndex
                        && playerService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(playerService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                // Returning here keeps the adoption branch below for the case where no playlist
                // was loaded yet.
                return;
            }

            // No playlist yet: adopt the service's playlist if it belongs to this activity.
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && playerService.getPlayerType() == 2) {
                String className = Podcast2124_Episode.this.getClass().getName();
                // Matches either on the exact class name stored with the playlist or on the name
                // containing its stored fragment; a playlist tagged for another screen is ignored.
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                    playlist = servicePlaylist;
                    // showTrack then loads the service's current index into the header, seek bar
                    // and controls.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing both makes isPlaylistPlaying and the helpers built on it read as not
            // playing until the next connection.
            serviceBound = false;
            playerService = null;
        }
    };

    // CacheService interface.
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * On connect the cache is pointed at audio_cache.dat and this activity's own cache file is
     * merged in, then the shown track's status goes to the status text and its stored resume point
     * is applied unless the player is prepared on that track. cacheBound is set even for a null
     * reference, so onStart will not bind again before onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setItem("audio_cache.dat");
                cacheService.mergeAndDelete(DEFAULT_CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // While this track is prepared in the player, the seek bar follows the
                        // player. Otherwise the stored resume point is applied.
                        if (!isCurrentTrackPlaying() || !playerService.isPrepared()) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on the cache's downloaded flag and status, which can
                    // only be read from this point on.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheService null, canDownload, isQueuedOrDownloading and isDownloading return
            // false, the menus hide their download items, and the Download and Delete commands
            // fall back to start-service intents.
            cacheBound = false;
            cacheService = null;
        }
    };

    // Context menu items
    private static final int CM_PLAY = 15;
    /**
     * Context menu item ids used by onCreateContextMenu and onContextItemSelected; each must stay
     * distinct, since addMenuItemIfMissing skips any id already present in the menu.
     */
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_STREAM = 14;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DELETE = 19;

    // Playlist we're playing.
    private Playlist playlist;
    /**
     * Index of the shown track in playlist, or -1 before any track is shown. showTrack sets it
     * only when the playlist has an item at the index, and onSaveInstanceState stores it under
     * Track for onCreate to read back.
     */
    private int currentTrackIndex = -1;

    // Broadcast receiver to handle events from service.
    private AudioServiceReceiver audioReceiver;

    // Download receiver to handle events from the file downloader.
    private FileDownloaderReceiver downloadReceiver;

    // Menu items.
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareEnabled = true;
    /**
     * Used for all three receivers: onStart registers each one only while its field is null, and
     * onStop unregisters and nulls it, so registrations stay paired.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Default play mode until onStart replaces it with the stored preference; the play button and
     * CM_PLAY pass it to startPlayback, while CM_STREAM always passes STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while playback is paused.
    private boolean blinkVisible;
    /**
     * Each run toggles the current-time view between visible and invisible; start and stop are
     * left to Blinker, and stopBlinking forces the view visible after stopping so a stop mid-cycle
     * does not leave it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so the first run uses its starting
                // value, false, and hides the time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Text views we want to keep track of for the buffering playback.
    private TextView statusView;

    /**
     * Looked up lazily by getSeekBar and cleared in onStop; bindSeekBar always looks it up again,
     * so it stays tied to the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;

    // Handler.
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * The play and pause buttons keep their own listener, while setPlayPauseVisible switches the
     * surrounding buttons view between these two so a tap there does the opposite of the current
     * state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The PLAY command is sent with startService so it is delivered even when the activity is
     * already bound. Binding happens only when no binding exists; when already bound, no
     * connection callback will follow, so the seek bar is rebound here.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /*
        Audio Service interface.
     */

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the mode read in onStart, so a tap can play a local or cached file, stream, or
            // queue a download with autoplay.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /*
        Overrides of parent class.
     */

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2124_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    /*
        Activity lifecycle overrides.
     */
    int analyticsId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Create at the parent class level; set activity title
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int toolbarTitleRes = R.string.Podcast2124_activity_title;
        setToolbarTitle(toolbarTitleRes);

        // Get buttons
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the episode_controls layout before the buttons are looked up
        // below; if inflation yields no view, the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            controlStub.setInflatedId(View.NO_ID);
            final View playerControlsView = controlStub.inflate();
            if (playerControlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Resolved once for each instance; -1 means not looked up yet, and showTrack passes the
        // result to the activity name lookup.
        if (analyticsId == -1) {
            analyticsId = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast2124");
        }

        // Restores the shown index. The playlist has not been loaded yet in this method, so
        // showing the restored track is left to onStart, which prefers currentTrackIndex over the
        // intent extra.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int targetTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast2124_PlaylistManager.getCurrentPlaylist();
                showTrack(targetTrack);
            }
        }

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the colour from the toolbar theme; onToolbarSwatchReady can later replace it
        // with a concrete colour.
        applyIconTint(-1);

    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int background, int buttonAndText) {
        // -1 means no background colour was supplied, so the control and header backgrounds keep
        // their theme; the tint is applied in either case, and a -1 tint again falls back to the
        // theme colour.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconTint(buttonAndText);
    }

    /**
     * Default tint, kept when the toolbar theme attribute does not resolve.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Resolves the tint, then applies it as an SRC_IN colour filter on the play and pause icons,
     * which replaces their colour but keeps their shape, and as the text colour of the time,
     * status, track and date views. With -1 the colour is the text colour of the toolbar theme
     * when that attribute resolves to a non-zero theme; otherwise the previous iconTint stays.
     */
    private void applyIconTint(final int tintColor) {
        if (tintColor == -1) {
            final int selectedToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (selectedToolbarTheme != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, selectedToolbarTheme));
            }
        } else {
            iconTint = tintColor;
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Playlist could have changed in background. Make sure we are up to date.
        if (playlist == null) {
            playlist = Podcast2124_PlaylistManager.getCurrentPlaylist();
        }

        // Update playlist and track
        if (playlist != null) {
            // An index already shown, or restored from saved state, wins over the TRACK_INDEX
            // extra; when neither gives one, -1 leaves the header as it is.
            int showTrackIndex = -1;
            if (currentTrackIndex != -1) {
                showTrackIndex = currentTrackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (showTrackIndex != -1) {
                showTrack(showTrackIndex);
            }
        }

        // update play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service if we aren't yet bound.
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested covers the gap between bindService and onServiceConnected, so a
            // second onStart in that window does not bind twice. onStop unbinds and clears both
            // flags whether or not the connection has been established.
            serviceBindRequested = true;
            // The START action and PLAYER_TYPE 2 travel in the bind intent. With BIND_AUTO_CREATE
            // the service is created if needed, but binding alone delivers no start command.
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound; BIND_IMPORTANT asks the system to give it
        // the same importance as this client. If it is already connected, only the cache file
        // setup done in cacheConnection is repeated.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setItem("audio_cache.dat");
            cacheService.mergeAndDelete(DEFAULT_CACHE_FILENAME);
        }

        // Register broadcast receiver
        if (audioReceiver == null) {
            // Covers the player events; each handler checks for itself whether the event concerns
            // the shown track.
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register event handler for download service.
        if (downloadReceiver == null) {
            // Download events from the file downloader; every branch acts only when the event URL
            // equals the shown track's URL.
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Register event handler for cache service.
        if (cacheReceiver == null) {
            // Cache events; LOADED is matched by file name and the others by the shown track's
            // URL.
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Update seek bar (also updates play/pause status).
        bindSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under Track and read back in onCreate; -1 is saved when no track has been shown.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists the cache while cacheService is still set, because the unbind below clears it.
        AudioCacheService.saveCache(this, cacheService);

        // Either flag triggers the unbind, so a bind whose connection has not arrived yet is
        // released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            playerService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes setStatusText and getSeekBar look them up again after
        // the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later onStart calls read the new TRACK_INDEX. The playlist manager's
        // current playlist replaces ours only when it exists, and an index of -1 leaves the shown
        // track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast2124_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /*
        Options menu.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to track shows only when the player holds this same playlist and its current index is
        // a real track other than the one shown; e.g. the player on index 2 while the screen shows
        // 5 makes it visible.
        if (goToTrackItem != null) {
            if (playlist != null && playerService != null) {
                boolean thisPlaylistIsPlaying = playlist.isSameAs(playerService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                boolean goToTrackVisible = thisPlaylistIsPlaying && (playingTrack != -1 && playingTrack != currentTrackIndex);
                goToTrackItem.setVisible(goToTrackVisible);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote file not yet downloaded whose status is not queued,
        // downloading, downloaded or playing; Cancel shows for such a file while it is queued or
        // downloading; Delete shows for a remote file already downloaded. With downloads disabled,
        // or without the cache service or playlist, all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            final String currentFileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean fileIsDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(fileIsDownloadable && canDownload(currentFileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fileIsDownloadable && isQueuedOrDownloading(currentFileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl()));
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept as fields so onPrepareOptionsMenu, updateGoToTrackItem and updateDownloadMenuItems
        // can change visibility without searching the menu again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        Intent newIntent;

        // Handle item selection
        switch (item.getItemId()) {

            // Playback
            case R.id.stop:

                // Stop
                if (isPlaylistPlaying()) {
                    // STOP goes to the service as a start command and is sent only while the
                    // player holds this playlist.
                    newIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(newIntent);
                }

                return true;

            case R.id.rewind:

                // Rewind
                if (isPlaylistPlaying()) {
                    // Rewind restarts the player and zeroes the stored progress of the playlist's
                    // current item, which is the item the player is on; the seek bar is reset only
                    // when that item is also the shown track.
                    playerService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null){
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index follows the player; -1 means nothing is current
                    // and is reported with a toast instead.
                    int newTrack = playlist.getCurrentIndex();
                    if (newTrack != -1) {
                        showTrack(newTrack);
                        return true;
                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    // A plain download with autoplay off. Without a bound cache service, the same
                    // request goes out as a DOWNLOAD start intent carrying the URL and AUTOPLAY
                    // false.
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    newIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUrl());
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(newIntent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    newIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUrl());
                    startService(newIntent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling works only through a bound cache service; without one the command
                // does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.preferences:
                newIntent = new Intent(this, PodcastPreferences.class);
                startActivity(newIntent);
                return true;

            case R.id.share:
                // The message is the title, then the artist, album and date present, in brackets,
                // then the item's URI. Without a playlist the activity title is shared; with a
                // playlist but no item at the shown index, an empty message replaces it.
                String shareMessage = "";
                String activityTitle = getTitle().toString();

                // Make message
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(currentTrackIndex);
                    if (audio != null) {
                        String title = audio.title;
                        String artist = audio.artist;
                        String bookTitle = audio.album;
                        String date = audio.date;
                        StringBuilder messageBuilder;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasBook = (bookTitle != null && bookTitle.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        // The first present part opens the brackets and later ones get a comma. A
                        // date DateParser cannot read is dropped, so a title with only such a date
                        // becomes the title followed by an empty pair of brackets.
                        if (hasArtist || hasBook || hasDate) {
                            messageBuilder = new StringBuilder();
                            messageBuilder.append(title);
                            messageBuilder.append(" (");
                            if (hasArtist) {
                                messageBuilder.append(artist);
                                if (hasBook) {
                                    messageBuilder.append(", ");
                                    messageBuilder.append(bookTitle);
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        messageBuilder.append(", ");
                                        // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE gives an
                                        // abbreviated date without the time, in the device locale.
                                        messageBuilder.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasBook) {
                                messageBuilder.append(bookTitle);
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        messageBuilder.append(", ");
                                        messageBuilder.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    messageBuilder.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            messageBuilder.append(")");
                            title = messageBuilder.toString();
                        }
                        messageBuilder = new StringBuilder();
                        messageBuilder.append(title);
                        messageBuilder.append(" ");
                        messageBuilder.append(audio.uri);
                        shareMessage = messageBuilder.toString();
                    }
                    activityTitle = shareMessage;
                }
                // Sent as plain text with ACTION_SEND, wrapped in the listening_to string
                // resource.
                newIntent = new Intent(Intent.ACTION_SEND);
                newIntent.setType("text/plain");
                newIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, activityTitle)
                );
                startActivity(newIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
        Context menu.
     */

    private static void addMenuItemIfMissing(final ContextMenu menu, final int id, final int textId) {
        // onCreateContextMenu can reach the same id from two branches, and super may already have
        // added items, so an id already present is left as it is.
        final MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or playlist only the header is set, since every item here
        // depends on cache status or the shown item.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        // A remote file not yet downloaded gets the download, cancel, stream, pause and stop
        // items; any other file gets play, pause and stop chosen from the player's state.
        if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl())) {

            // Download and play.
            if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, Podcast2124_Episode.CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, Podcast2124_Episode.CM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream.
            final String url = getCurrentFileUrl();
            // Stream is hidden while the cache reports the file as streaming, downloading,
            // downloaded, playing or paused.
            boolean downloadInProgress = false;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(url);
                downloadInProgress = (
                        status == CacheItem.CacheStatus.STREAMING ||
                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.PAUSED);
            }

            if (!downloadInProgress) {
                addMenuItemIfMissing(menu, Podcast2124_Episode.CM_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause.
            if (isCurrentTrackPlaying() && playerService.isPlaying()) {
                addMenuItemIfMissing(menu, CM_PAUSE, R.string.audio_context_menu_pause);
            }

            // Stop.
            if (isCurrentTrackPlaying() && (playerService.isPlaying() || playerService.isPaused())) {
                addMenuItemIfMissing(menu, Podcast2124_Episode.CM_STOP, R.string.audio_context_menu_stop);
            }

        } else {

            // Without a player service isCurrentTrackPlaying is false, so the condition
            // short-circuits before playerService is touched and Play is added.
            if (playerService == null) {

                // Play if not already playing.
                if (!isCurrentTrackPlaying() || !playerService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast2124_Episode.CM_PLAY, R.string.audio_context_menu_play);
                }
            } else {

                // Play if not already playing.
                if (!isCurrentTrackPlaying() || !playerService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast2124_Episode.CM_PLAY, R.string.audio_context_menu_play);
                }

                // Pause if playing.
                if (isCurrentTrackPlaying() && playerService.isPlaying()) {
                    addMenuItemIfMissing(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop if playing or paused.
                if (isCurrentTrackPlaying() && (playerService.isPlaying() || playerService.isPaused())) {
                    addMenuItemIfMissing(menu, CM_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Add rewind if not currently at beginning.
        if (seekBar != null) {
            // Rewind appears only when the bar is past 0, e.g. at 12000 after a stored resume
            // point was applied.
            if (seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CM_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        // Delete file if it is cached.
        if (cacheService.isDownloaded(getCurrentFileUrl())) {
            // cacheService was checked for null at the top of this method, so this read needs no
            // further check.
            addMenuItemIfMissing(menu, Podcast2124_Episode.CM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Streams regardless of the preferred play mode.
            case CM_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case CM_PLAY:
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;

            case CM_PAUSE:
                // Pause acts only when the player is on the shown track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CM_STOP:
                if (isPlaylistPlaying()) {
                    Intent newIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(newIntent);
                }
                return true;

            case CM_REWIND:
                if (isPlaylistPlaying()) {
                    playerService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case CM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent newIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUrl());
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(newIntent);
                }
                return true;

            case CM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent newIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUrl());
                    startService(newIntent);
                }
                return true;

            case CM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps each pending play intent distinct, so it is
                        // not matched to one built earlier.
                        final int pendingIntentRequestCode = IdGenerator.nextId();

                        final PendingIntent pendingIntent = Podcast2124.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, pendingIntentRequestCode);
                        if (cacheService != null) {
                            // The URL goes with autoplay true and the pending play intent, either
                            // straight to the bound service or, when unbound, as AUTOPLAY and
                            // AUTOPLAY_INTENT extras on a DOWNLOAD start intent.
                            cacheService.download(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            Intent newIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            newIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUrl());
                            newIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                            newIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(newIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case CM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /*
        Broadcast handlers.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED updates the controls only for player type 2 when the event's item is
            // the playlist's current item and that item is the shown track; any other state change
            // resets the seek bar, shows Play and stops the blink. POSITION_CHANGED moves the bar
            // and stores progress for the shown file, TRACK_CHANGED shows the new index, and ERROR
            // shows the error label while bound.
            String actionString = intent.getAction();
            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(actionString)) {

                // State changed: update controls
                String playerStateString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
                if ((playerType == 2) &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                    // and NullPointerException for a missing STATE extra.
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                    setPlayPauseVisible((playerState == AudioService.PlayerState.Playing));
                    if (playerState == AudioService.PlayerState.Playing) {

                        // Bind seekbar to the playing track.
                        bindSeekBar();

                        // Playing
                        stopBlinking();

                        // Our status is "playing" unless the cache knows better.
                        String currentUrl = getCurrentFileUrl();
                        // A known cache status such as DOWNLOADED is kept; PLAYING is shown only
                        // when the cache reports NONE or is unbound.
                        CacheItem.CacheStatus status = resolveCacheState(currentUrl, CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);

                        // Update go to track button in options menu
                        updateGoToTrackItem();

                    } else if (playerState == AudioService.PlayerState.Paused) {

                        // Paused
                        startBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);

                    } else if (playerState == AudioService.PlayerState.Stopped) {

                        // Stopped
                        resetSeekBar();
                        stopBlinking();

                        // Our status is "stopped" unless the cache knows better.
                        String currentUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = resolveCacheState(currentUrl, CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);

                    } else if (playerState == AudioService.PlayerState.Preparing) {

                        stopBlinking();

                        if (playlist != null) {

                            // Check here if we're streaming the podcast
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            // Buffering is shown only for a remote file not known to be
                            // downloaded; an unbound cache counts as not downloaded.
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlinking();
                }

            } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(actionString)) {

                // Position changed.
                String eventFile = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
                // isCurrentFile rejects null and empty names, so an event without FILE never moves
                // the bar.
                if (isCurrentFile(eventFile)) {
                    int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        // Positions are in milliseconds, the same unit as the bar's max, which
                        // comes from getDuration or from duration times 1000 in showTrack.
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(eventFile, position);
                    }

                }
            } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {

                // Now playing text is not shown on this screen.
            } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(actionString)) {

                // Show the current track.
                int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
                // Repeats of the shown index are ignored, so only an actual change refreshes the
                // screen.
                if (newTrackIndex != currentTrackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(actionString)) {
                if (playerService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /*
        FileDownloaderReceiver
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(actionString)) {
                String eventFile = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (eventFile != null && eventFile.length() > 0) {
                    if (eventFile.equals(getCurrentFileUrl())) {
                        long bytesRead = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0L);
                        // With a known total, the text shows read of total and the bar runs on
                        // TimeFormatter.toKilobytes of both counts, staying visible while read is
                        // below total and hiding once they are equal. With a total of 0, only the
                        // bytes read are shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int bytesReadInt = TimeFormatter.toKilobytes(bytesRead);
                            int totalBytesInt = TimeFormatter.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalBytesInt);
                                downloadProgress.setProgress(bytesReadInt);
                                downloadProgress.setVisibility((bytesReadInt < totalBytesInt) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update menu items.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(actionString)) {
                String eventFile = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (eventFile != null && eventFile.length() > 0) {
                    if (eventFile.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();

                        // Update menu items.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(actionString)) {
                String eventFile = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (eventFile != null && eventFile.length() > 0) {
                    if (eventFile.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                        // A non-empty message is shown through the error_message string; otherwise
                        // the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(
                                    context.getString(R.string.error_message, errorMessage)
                            );
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();

                        // Update menu items.
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /*
        AudioCacheServiceReceiver
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only for the shown track's URL, except LOADED, which refreshes the
            // download items when either cache file name is loaded.
            String actionString = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(actionString)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(DEFAULT_CACHE_FILENAME)) {

                        // Update menu items once the cache is loaded.
                        updateDownloadMenuItems();
                    }
                }
            } else {
                if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(actionString)) {
                    String url = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                        updateDownloadMenuItems();
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(actionString) ||
                        "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionString)) {
                    String url = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    if (url != null && url.length() > 0 &&
                            url.equals(getCurrentFileUrl())) {

                        // Finished downloading file.
                        hideDownloadProgress();

                        // Update menu items.
                        updateDownloadMenuItems();

                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // Update position in cache file, now that the file is available
                        if (cacheService != null) {
                            if (playlist != null) {
                                // -1 marks "no player position". With the player on this very
                                // track, its current position is stored together with DOWNLOADED.
                                int seekPosition = -1;
                                if (isCurrentTrackPlaying()) {
                                    seekPosition = playerService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    cacheService.setProgress(url, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(actionString)) {
                    String url = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    if (url != null && url.length() > 0 &&
                            url.equals(getCurrentFileUrl())) {

                        // Shows the deleted notice at once; 4500 ms later it is replaced by the
                        // player's playing or paused label, or else by the cache's status for the
                        // file, and the menu is refreshed.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Clear status
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (playerService != null) {
                                        if (playerService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (playerService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast2124_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(actionString)) {
                    String url = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    if (url != null && url.length() > 0 &&
                            url.equals(getCurrentFileUrl())) {

                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);

                        // Update menu items.
                        updateDownloadMenuItems();
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(actionString)) {
                    String url = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    if (url != null && url.length() > 0 &&
                            url.equals(getCurrentFileUrl())) {

                        // Error downloading file.
                        final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        // Update menu items.
                        updateDownloadMenuItems();
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(actionString)) {
                    final String file = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
                    if (file != null && file.length() > 0) {
                        if (file.equals(getCurrentFileUrl())) {
                            final String statusString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
                            if (statusString != null) {
                                // valueOf throws for a name that is not a CacheStatus; a missing
                                // STATUS extra is skipped by the null check.
                                final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                                showCacheStatus(status);

                                // Update menu items.
                                updateDownloadMenuItems();
                            }
                        }
                    }
                }
            }
        }
    }

    /*
        SeekBar controls and handlers.
     */

    private SeekBar getSeekBar() {
        // Looks the bar up only when it is not yet cached; callers then use the seekBar field
        // directly after a non-null result.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons view does the
     * opposite action: pause while playing, play otherwise.
     */
    private void setPlayPauseVisible(final boolean isPlaying) {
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
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // After stopping, the time view is forced visible, since the blinker may have hidden
            // it mid-cycle.
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setStatusText(String status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            // Shown when bound, a track is shown, the player holds this playlist and its current
            // index differs from the shown one; the menu is rebuilt only when visibility actually
            // changes.
            boolean shouldShow = (playerService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != shouldShow) {
                goToTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu, except that Cancel follows DOWNLOADING alone;
     * only items whose visibility differs are changed, and the menu is rebuilt once at the end.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (cacheService != null && playlist != null) {
            final String currentFileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean fileIsDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFileUrl);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = (fileIsDownloadable && canDownload(currentFileUrl));
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow = fileIsDownloadable && isDownloading(currentFileUrl);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * When the player is prepared on this playlist's shown track, the bar takes the player's
     * duration and position, and a one-second refresh starts if it is playing; otherwise the bar
     * shows the cache's stored resume point for the shown item, or 0. Either way the drag listener
     * is installed and play or pause is shown according to whether this track is playing.
     */
    private void bindSeekBar() {

        // Get seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && playerService != null) {

            // If playing, update seek bar to match audio player.
            boolean thisPlaylistIsPlaying = (playlist != null && playlist.isSameAs(playerService.getPlaylist()));
            boolean thisTrackIsPlaying = thisPlaylistIsPlaying && (playerService.currentTrackIndex == currentTrackIndex);
            if (playerService.isPrepared()
                    && thisTrackIsPlaying) {
                seekBar.setMax(playerService.getDuration());
                int currentPosition = playerService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = playerService.getDuration();
                if (totalTime > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // Enable progress updater if playing
                if (playerService.isPlaying()) {
                    // Each progressUpdater run reposts itself while the player plays, so this
                    // starts a loop with one-second steps.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int resumePoint = cacheService.getProgress(audioItem.uri);
                    if (resumePoint > 0) {
                        seekBar.setProgress(resumePoint);
                        setCurrentTimeText(TimeFormatter.formatMillis(resumePoint));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the player only when it is on this track, but always updates the
            // time text and stores the position in the cache, so a drag made before playing sets
            // where playback starts through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Save position change in audio player
                    if (fromUser && playerService != null) {
                        boolean thisPlaylistIsPlaying = (playlist != null && playlist.isSameAs(playerService.getPlaylist()));
                        boolean thisTrackIsPlaying = thisPlaylistIsPlaying && (playerService.currentTrackIndex == currentTrackIndex);
                        if (thisTrackIsPlaying) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            // Show pause button only while this track is playing.
            setPlayPauseVisible(playerService.isPlaying() && thisTrackIsPlaying);
        }
    }

    /**
     * Resets the bar and time text to zero but leaves the max and total time as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Copies the player position into the bar every second while the player plays, but only when
     * it is on the shown track; once the player pauses or stops it stops reposting, and
     * bindSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable can outlive a stop, so it checks the bar and service afresh on every
            // run.
            if (seekBar != null && playerService != null && (playerService.isPlaying() || playerService.isPaused())) {

                // If playing, update seek bar to match audio player.
                boolean thisPlaylistIsPlaying = (playlist != null && playlist.isSameAs(playerService.getPlaylist()));
                boolean thisTrackIsPlaying = thisPlaylistIsPlaying && (playerService.currentTrackIndex == currentTrackIndex);
                if (thisTrackIsPlaying) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*
        Playback controls
    */

    private void showTrack(int trackIndex) {
        // Does nothing when there is no playlist or no item at the index, so currentTrackIndex
        // changes only for a real item. Otherwise it fills the title, counter, date, description
        // and artist rows, then refreshes cache status, download bar, seek bar range, resume
        // point, menus and player controls in that order.
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date dateObj = DateParser.parse(audioItem.date);
                    Date nowDate = new Date();
                    if (dateObj != null) {
                        // Relative span to now with minute resolution and abbreviated forms; a
                        // date DateParser cannot read is shown as its raw string.
                        date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, (DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                // Set title.
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Set current track / playlist length.
                textView = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The counter is 1-based: index 0 of a 12-item playlist shows as 1 of 12
                    // through x_of_y.
                    final String trackCountString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackCountString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set date.
                boolean hasDate = (date != null && date.length() > 0);
                textView = (TextView) findViewById(R.id.date_text);
                if (hasDate) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set description.
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                // No artist is set for podcast episodes, so the artist views stay hidden.
                final String artist = "";
                final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final String fileUrl = audioItem.uri;
                updateCacheStatus(fileUrl);
                CacheItem.CacheStatus cacheStatus = getCacheState(audioItem.uri);
                // Any status other than DOWNLOADING hides a progress bar left over from a previous
                // track.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set up seek bar.
                if (audioItem.duration > 0) {
                    // Duration is in seconds while the bar's max is in milliseconds, e.g. 1800 s
                    // gives a max of 1800000, matching player positions; with a duration of 0 the
                    // previous max and total text stay.
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Applied after the max is set, since SeekBar clamps progress to its max and an
                // earlier call could cut a valid resume point short.
                restoreProgress(fileUrl);

                // Update Go to Track item (remove if not playing this playlist)
                updateGoToTrackItem();

                // Update download menu items.
                updateDownloadMenuItems();

                // Sync play/pause button/seek bar to audio playerService.
                syncPlaybackState();

                // Analytics update here.
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Leaves the status text untouched while the cache service is unbound.
     */
    private void updateCacheStatus(final String fileUrl) {
        if (cacheService != null) {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUrl);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * e.g. a cache reporting DOWNLOADED gives DOWNLOADED, while an unbound cache or a NONE status
     * gives the fallback.
     */
    private CacheItem.CacheStatus resolveCacheState(final String fileUrl, final CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = (cacheService != null ? cacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE);
        return (status != CacheItem.CacheStatus.NONE ? status : fallback);
    }

    /**
     * Empty and null names never match, so events without a file name are ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()));
    }

    /**
     * Compares the playlist's current index, which follows the player, with the shown index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * Playlist identity comes from isSameAs, so a separate copy of the same playlist still counts.
     */
    private boolean isPlaylistPlaying() {
        return (playerService != null &&
                playlist != null &&
                playlist.isSameAs(playerService.getPlaylist()));
    }

    /**
     * Compares against the service's own currentTrackIndex rather than the playlist's current
     * index.
     */
    private boolean isCurrentTrackPlaying() {
        return isPlaylistPlaying() && (playerService.currentTrackIndex == currentTrackIndex);
    }

    // Updates the controls to the current state of the audio player.
    private void syncPlaybackState() {
        // Handles each player state like the STATE_CHANGED receiver, but reads it from the bound
        // service and does not check that the service is on the shown track; without a service
        // nothing changes.
        if (playerService != null) {

            // Set play/pause status.
            setPlayPauseVisible(playerService.isPlaying());

            // Get current state and update controls.
            AudioService.PlayerState playerState = playerService.getState();
            if (playerState == AudioService.PlayerState.Playing) {
                bindSeekBar();
                stopBlinking();
                String currentUrl = getCurrentFileUrl();
                CacheItem.CacheStatus status = resolveCacheState(currentUrl, CacheItem.CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String currentUrl = getCurrentFileUrl();
                CacheItem.CacheStatus status = resolveCacheState(currentUrl, CacheItem.CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopBlinking();

                // Check here if we're streaming the podcast
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * False while unbound; otherwise true unless the file is queued, downloading, downloaded or
     * playing, so statuses such as paused, streaming or cancelled still allow a download.
     */
    private boolean canDownload(String url) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            downloadable = !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
        }
        return downloadable;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean queuedOrDownloading = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            queuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * Unlike isQueuedOrDownloading, a queued file does not count here.
     */
    private boolean isDownloading(String url) {
        return (cacheService != null && (cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * Hands this playlist to the player with autoplay, then picks a route: a local file or asset
     * plays at once, and a remote file that is not a live stream plays from the cache when
     * downloaded, or else streams or queues a download according to the mode. Each PLAY route
     * sends the track index, type 2 and the bar position as SEEK_TO, storing that position in the
     * cache first. A remote live stream gets only the playlist hand-over.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null) {
            return;
        }

        // An out-of-range shown index stops here, before the player is touched.
        if (!playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        // Without a bound player the PLAY intent sent through startAndBind still starts and binds
        // the service, but the playlist is not handed over here.
        if (playerService != null) {

            // Hand our playlist to the player.
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
            playerService.setAutoPlay(true);
        }

        // Start playlist / go to current track in playlist.
        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem != null) {

            // Local files and assets need no cache service; the stored progress is updated only
            // when the cache is bound.
            if (audioItem.isLocalFile() || audioItem.isAsset()) {

                // Play file.
                Intent serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

                // Seek our new playerService to the resume point.
                int resumePoint = getSeekPosition();
                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", resumePoint);
                if (cacheService != null) {
                    cacheService.setProgress(audioItem.uri, resumePoint);
                }
                showCacheStatus(CacheItem.CacheStatus.PLAYING);

                startAndBind(serviceIntent);

                return;

            } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {

                if (cacheService != null) {
                    if (cacheService.isDownloaded(audioItem.uri)) {

                        // Play downloaded file.
                        Intent serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrackIndex);
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

                        // Seek our new playerService to the resume point.
                        int resumePoint = getSeekPosition();
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", resumePoint);
                        cacheService.setProgress(audioItem.uri, resumePoint);
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        // A downloaded file normally shows Playing, but Streaming when the player,
                        // already on this URL, reports that it is streaming.
                        if (playerService != null && isCurrentFile(playerService.getCurrentItem().uri)) {
                            if (playerService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                        }
                        showCacheStatus(status);

                        startAndBind(serviceIntent);

                        return;

                    } else {

                        // Stream or download.
                        if (playerType == PlayerType.STREAM) {

                            // Play file.
                            Intent serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            // The player is asked to stream with the same index, type and resume
                            // point as the downloaded route.
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrackIndex);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

                            // Seek our new playerService to the resume point.
                            int resumePoint = getSeekPosition();
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", resumePoint);
                            cacheService.setProgress(audioItem.uri, resumePoint);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            // Shows Streaming unless the player, already on this URL, reports that
                            // it plays from the cache.
                            if (playerService != null && isCurrentFile(playerService.getCurrentItem().uri)) {
                                if (playerService.isPlayingFromCache()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                } else {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            showCacheStatus(status);

                            startAndBind(serviceIntent);

                        } else {

                            // Download.
                            if (canDownload(audioItem.uri)) {
                                // Download mode saves the resume point, then queues the file with
                                // autoplay and its play intent, where the Download menu commands
                                // pass false. It needs
                                // writable external storage, and a refused queue shows a toast.
                                final String fileUrl = audioItem.uri;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int resumePoint = getSeekPosition();
                                        cacheService.setProgress(audioItem.uri, resumePoint);
                                        boolean downloadQueued = cacheService.download(fileUrl, false, true, Podcast2124.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, IdGenerator.nextId()));
                                        if (!downloadQueued) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // No cache service.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the cache status is set even
     * before the player's STATE_CHANGED arrives; nothing happens unless the player is on the shown
     * track.
     */
    private void pausePlayback() {
        if (playerService != null &&
                playlist != null &&
                isPlaylistPlaying() &&
                isCurrentTrackPlaying()) {

            // Mark file as "Paused" in cache.
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }

            // Send intent to service.
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * A stored point of 0 or less leaves the bar as it is, so a track with no stored progress
     * keeps the value already shown.
     */
    private void restoreProgress(final String fileUrl) {
        if (cacheService != null) {
            int resumePoint = cacheService.getProgress(fileUrl);
            if (resumePoint > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(resumePoint);
                    setCurrentTimeText(TimeFormatter.formatMillis(resumePoint));
                }
            }
        }
    }

    /**
     * Looks the bar up lazily; if the layout has none, the call does nothing.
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
     * Returns NONE while unbound, so callers treat an unbound cache like a file the cache does not
     * know.
     */
    private CacheItem.CacheStatus getCacheState(final String fileUrl) {
        return (cacheService != null ? cacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE);
    }

    // Utility functions
    private int getSeekPosition() {
        // The resume point is read from the bar in milliseconds, so a drag or a restored point is
        // what playback starts from; 0 when the bar is missing.
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private String getCurrentFileUrl() {
        // Returns an empty string rather than null when no item is shown, so equals checks against
        // event URLs never throw.
        String fileUrl = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }
        return fileUrl;
    }

    /*
        Parent checker.
     */

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {

        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
