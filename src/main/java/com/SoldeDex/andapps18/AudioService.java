package com.SoldeDex.andapps18;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the playlist it is given with MediaPlayer: a copy the audio cache has downloaded, else the
// item's remote URL (streaming), else the local file or the bundled asset. It moves the given
// Playlist object's current index and player state, and reports state, position, track and errors
// through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens parse these names with valueOf, so they must stay as they are. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.SoldeDex.andapps18.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.SoldeDex.andapps18.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.SoldeDex.andapps18.audio.action.STOP";
    private static final String ACTION_NEXT = "com.SoldeDex.andapps18.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.SoldeDex.andapps18.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.SoldeDex.andapps18.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.SoldeDex.andapps18.extra.SEEK_TO";
    private static final String EXTRA_TITLE = "com.SoldeDex.andapps18.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps18.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.SoldeDex.andapps18.extra.PLAYER_TYPE";

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The live instance, for the playlist managers' static hooks (main thread only). */
    private static AudioService instance;

    /** Read-only for callers. */
    public PlayerState state = PlayerState.Stopped;
    /** Index of the current item in getPlaylist(). */
    public int currentTrackIndex = -1;
    /** Set by the screens (2), echoed in STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /** The item loaded into mediaPlayer; null while stopped. */
    private AudioItem playingItem;
    private boolean prepared;
    private boolean streaming;
    private boolean useCache = true;
    /** Start once prepared; a PAUSE while preparing clears it. */
    private boolean autoPlay = true;
    private int pendingSeek = -1;
    /** The PLAY intent's TITLE for the track it started. */
    private String nowPlayingTitle;
    private String lastNowPlayingText;
    /** A PLAY kept until the playlist it refers to is set. */
    private Intent pendingPlay;
    private BroadcastReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder)
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread when a playlist file was read, before
     * they broadcast PLAYLIST_LOADED. A PLAY kept for this playlist's id (PLAYLIST_ID) starts with
     * it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null && service.pendingPlay != null
                        && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID)))
                    service.setPlaylist(playlist);
            }
        });
    }

    /**
     * Called by the playlist managers after an expansion, with the playlist as it was before it.
     * The expanded playlist reaches the service through setPlaylist from the screen that asked for
     * it (a PLAY kept for its id starts there), so nothing is taken from the source here.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache says which items are downloaded and keeps the positions.
        cacheBound = bindService(new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START comes only as the bind intent: nothing to do.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback(true);
        handler.removeCallbacks(positionUpdater);
        unregisterPlaylistManagerReceiver();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Installs the caller's own instance. The current index follows the item that is playing when
     * the new list holds it, else the list's own current index. A kept PLAY for it starts now.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != this.playlist) {
            this.playlist = playlist;
            if (playlist != null) {
                int index = playingItem != null ? playlist.indexOf(playingItem) : -1;
                setTrackIndex(index != -1 ? index : playlist.getCurrentIndex());
                playlist.playerState = state;
            }
        }
        if (pendingPlay != null && playlist != null && isWaitingFor(playlist.id)) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            unregisterPlaylistManagerReceiver();
            play(intent);
        }
    }

    /** The current item, or an empty item when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current item plays from its remote URL. */
    public boolean isStreaming() {
        return playingItem != null && streaming;
    }

    /** True while a downloaded or local copy of the current item plays. */
    public boolean isPlayingFromCache() {
        return playingItem != null && !streaming;
    }

    /** True once the media is prepared, so position and duration are valid. */
    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    public boolean hasCurrentTrack() {
        return playingItem != null;
    }

    public String getNowPlayingText() {
        if (playingItem == null)
            return getString(R.string.no_track);
        if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
            return nowPlayingTitle;
        return playingItem.title.length() > 0 ? playingItem.title : playingItem.uri;
    }

    /** The playback position in milliseconds, or -1 when there is none. */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds; -1 while unknown. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            savePosition(millis);
            broadcastPosition(millis);
        } else if (playingItem != null) {
            pendingSeek = millis;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Sets the repeat mode of the playlist being played. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With the cache on, a downloaded copy is played, and the playing item's position and status
     * (PLAYING, STREAMING, PAUSED, then STOPPED) are kept in the cache for the screens to show.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Whether the item starts playing as soon as it is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private boolean isWaitingFor(String playlistId) {
        if (pendingPlay == null)
            return false;
        String id = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
        return id == null || id.equals(playlistId);
    }

    /**
     * Plays TRACK_INDEX of the current playlist. Without a playlist, or with another one than
     * PLAYLIST_ID names, the request is kept; the load intent, if any, asks the screen's playlist
     * manager to read the playlist file.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlist == null || playlist.size() == 0 || (playlistId != null && !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            if (playlistId != null)
                loadPlaylist(intent);
            return;
        }
        autoPlay = true;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            nowPlayingTitle = title;
        if (playingItem != null && item.isSameAs(playingItem)) {
            // The same track resumes (or keeps playing) from SEEK_TO when given.
            setTrackIndex(index);
            if (seekTo >= 0)
                seekTo(seekTo);
            if (isPrepared()) {
                if (state != PlayerState.Playing)
                    mediaPlayer.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
            return;
        }
        startTrack(index, seekTo, title);
    }

    private void loadPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null)
            return;
        unregisterPlaylistManagerReceiver();
        if (prefix != null) {
            // The manager tells when the file could not be read, or was read but held another
            // playlist than the one asked for (onPlaylistLoaded comes before PLAYLIST_LOADED).
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    if (pendingPlay != null) {
                        pendingPlay = null;
                        broadcastError(getString(R.string.error_loading_playlist));
                    }
                    unregisterPlaylistManagerReceiver();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            unregisterPlaylistManagerReceiver();
            broadcastError(getString(R.string.error_loading_playlist));
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            savePosition(getPosition());
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            autoPlay = false;
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        pendingPlay = null;
        unregisterPlaylistManagerReceiver();
        stopPlayback(true);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void next() {
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.setCurrentIndex(currentTrackIndex);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        moveTo(playlist.getCurrentIndex());
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.setCurrentIndex(currentTrackIndex);
        playlist.previous();
        moveTo(playlist.getCurrentIndex());
    }

    /** Plays the track at index when the service was playing or paused, else only selects it. */
    private void moveTo(int index) {
        if (index == currentTrackIndex && playingItem != null)
            return;
        if (state == PlayerState.Stopped)
            setTrackIndex(index);
        else
            startTrack(index, -1, null);
    }

    /**
     * Loads the track at index into a new MediaPlayer and prepares it. A seek position below 0
     * takes the one the cache saved for the item.
     */
    private void startTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        stopPlayback(true);
        nowPlayingTitle = title;
        setTrackIndex(index);
        playingItem = item;
        if (seekTo < 0 && useCache && audioCacheService != null)
            seekTo = audioCacheService.getProgress(item.uri);
        pendingSeek = seekTo;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(item);
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (useCache && audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
            mediaPlayer.setDataSource(audioCacheService.getPath(item.uri));
        } else if (item.isRemote()) {
            streaming = true;
            mediaPlayer.setDataSource(item.uri);
        } else if (item.isLocalFile()) {
            mediaPlayer.setDataSource(item.uri);
        } else {
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (pendingSeek > 0)
            player.seekTo(pendingSeek);
        pendingSeek = -1;
        if (autoPlay) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * At the end of a track the next one follows the playlist's modes: one track repeats it, the
     * last track stops unless all tracks repeat or the list is shuffled.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        savePosition(0);
        prepared = false;
        if (playlist == null || playlist.size() == 0) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(currentTrackIndex, 0, nowPlayingTitle);
        } else if (currentTrackIndex + 1 < playlist.size() || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
                || (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.size() > 1)) {
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            startTrack(playlist.getCurrentIndex(), 0, null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(playingItem);
        return true;
    }

    private void fail(AudioItem item) {
        stopPlayback(false);
        setState(PlayerState.Stopped);
        String name = item == null ? "" : item.title.length() > 0 ? item.title : item.uri;
        broadcastError(getString(R.string.error_playing_track, name));
    }

    /** Releases the player, saving the position of a prepared item first when asked. */
    private void stopPlayback(boolean savePosition) {
        if (mediaPlayer != null) {
            if (savePosition && prepared)
                savePosition(getPosition());
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
        prepared = false;
        playingItem = null;
        pendingSeek = -1;
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        if (useCache && audioCacheService != null && playingItem != null)
            audioCacheService.setStatus(playingItem.uri, status);
    }

    private void savePosition(int millis) {
        if (useCache && audioCacheService != null && playingItem != null && millis >= 0)
            audioCacheService.setProgress(playingItem.uri, millis);
    }

    private void setTrackIndex(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = newBroadcast("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (newState == PlayerState.Playing)
            setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        else if (newState == PlayerState.Paused)
            setCacheStatus(CacheItem.CacheStatus.PAUSED);
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
        intent.putExtra("com.SoldeDex.andapps18.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM", getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);

        String text = getNowPlayingText();
        if (!text.equals(lastNowPlayingText)) {
            lastNowPlayingText = text;
            localBroadcastManager.sendBroadcast(newBroadcast("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }

        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification(text));
            handler.post(positionUpdater);
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        return builder.setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastPosition(int millis) {
        Intent intent = newBroadcast("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
        intent.putExtra("com.SoldeDex.andapps18.extra.FILE", playingItem.uri);
        intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", millis);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.SoldeDex.andapps18.broadcast.ERROR");
        intent.putExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
