/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * through two bound services: AudioService plays audio and AudioCacheService keeps the download
 * cache. onStart binds both services and registers four local broadcast receivers; onStop saves
 * the playlist and cache, cancels the sync task, unbinds the services and unregisters the
 * receivers. The playlist is either built straight from four resource arrays or, when it is
 * expandable, loaded or expanded by the PlaylistManager service, whose broadcasts replace the
 * playlist field and pass it on to AudioService. CacheSyncTask compares each episode's cache
 * record with the files on external storage and with the player's state, and the list is redrawn
 * whenever the task, a receiver or a menu action changes something. The context menu built in
 * onCreateEpisodeContextMenu encodes the action as the group id and the episode index as the item
 * id, and onContextItemSelected decodes both.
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

import com.SoldeDex.andapps18.AudioService.PlayerState;
import com.SoldeDex.andapps18.CacheItem.CacheStatus;
import com.SoldeDex.andapps18.Playlist.AdvanceMode;
import com.SoldeDex.andapps18.Playlist.PlaylistExpander;
import com.SoldeDex.andapps18.Playlist.PlaylistType;
import com.SoldeDex.andapps18.Playlist.RepeatMode;
import com.SoldeDex.andapps18.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the list adapter's click and context-menu listener and as the click handler for the
 * player buttons, so every user action on the list or the controls enters through one of this
 * activity's methods. The fields below are shared by the inner receivers, the sync task and the
 * two service connections, all of which read and replace them on the main thread, except
 * CacheSyncTask.doInBackground.
 */
public class Podcast_1585200176_f42cb59d1a extends AndromoActivity implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {
    /**
     * Runs off the main thread and returns true only if it changed at least one cache record, so
     * onPostExecute redraws the list only then. It reads the activity's playlist, audioService and
     * audioCacheService fields directly, which is why startCacheSyncTask is called again each time
     * a service connects or the cache file is reloaded.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void[] params) {
            // Keeps one reference to the cache service for the whole run, so onStop setting the
            // field to null while the loop is running does not affect the calls below.
            final AudioCacheService audioCacheService = Podcast_1585200176_f42cb59d1a.this.audioCacheService;
            boolean result = false;

            if (playlist != null && audioCacheService != null) {
                // The two storage checks gate different steps: readability decides whether a
                // cached file can be found at all, and writability decides whether queued
                // downloads may start. When storage is not readable, every file check below yields
                // false, so downloaded records are treated as if their files were gone.
                boolean mounted = StorageUtils.isStorageReadable();
                boolean writeable = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    AudioItem playingItem = null;
                    // The service counts as using this list only when its playlist is the same as
                    // this screen's; otherwise the per-item comparison is made against
                    // AudioItem.empty(), so no item here is treated as the playing one.
                    boolean usingService = playlist.isSameAs(audioService.getPlaylist());

                    if (usingService) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    // The size is read once; isCancelled is checked on each pass so cancel(true)
                    // from startCacheSyncTask or onStop ends the loop early, and whatever records
                    // were changed before that remain changed.
                    int playlistLength = playlist.size();

                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean usingThisTrack = item.isSameAs(playingItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Reconciles the downloaded flag with the disk: a flagged record
                                // whose file is gone loses the flag, and a record whose status
                                // says DOWNLOADED but whose flag is not set gets the flag if the
                                // file exists, or is reset to NONE if it does not. Each of these
                                // changes sets result so the list is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean exists = mounted && isExternalStorageFileExists(audioCacheService, cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean exists = mounted && isExternalStorageFileExists(audioCacheService, cacheItem.fileName);

                                    if (exists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }

                                    result = true;
                                }

                                // Status decisions below use the status held by this cacheItem. A
                                // QUEUED item starts downloading only when storage is writable,
                                // the item is remote and it is not a live stream; PLAYING or
                                // STREAMING left on an item the service is not playing from this
                                // list is turned into STOPPED.
                                CacheStatus cacheStatus = cacheItem.status;

                                if (writeable && cacheStatus == CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.trackType.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING)) {
                                    if (!usingService || !usingThisTrack) {
                                        audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // After the cache checks, the track the service is on in this playlist
                            // takes its status from the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. This runs even when the cache held no
                            // record for the uri, and a stopped player leaves the status as set
                            // above.
                            if (usingService && usingThisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }

                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. Each continue skips the
                    // result flag, so for example a downloaded item whose file still exists, or an
                    // item with any other status, causes no redraw.
                    int playlistLength = playlist.size();

                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean exists = mounted && isExternalStorageFileExists(audioCacheService, cacheItem.fileName);

                                    if (exists) {
                                        continue;
                                    }

                                    audioCacheService.setFlag(uri, false);
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean exists = mounted && isExternalStorageFileExists(audioCacheService, cacheItem.fileName);

                                    if (exists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            // True means at least one setFlag or setStatus call was made on the cache service
            // during this run.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run or a run that changed nothing leaves the list alone.
            if (isCancelled()) {
                return;
            }

            if (!result) {
                return;
            }

            // The whole list is redrawn because the task does not record which positions it
            // changed.
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only receives cache broadcasts while the activity is started and always on the main thread.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change on any cache entry redraws every row; the broadcast's uri is not
            // read.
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
                // A deletion is only announced when the deleted uri belongs to this playlist;
                // indexOfUri gives -1 for any other uri.
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int itemIndex = playlist.indexOfUri(fromUri);
                        if (itemIndex != -1) {
                            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service can load several cache files; only the shared
                // "audio_cache.dat" or this screen's own cache file triggers a new sync run and a
                // redraw.
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE_NAME)) {
                        // The sync task is restarted before the redraw, and it redraws again when
                        // it finishes if it changed any record.
                        startCacheSyncTask();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown as it is, and only when non-empty.
                String errmsg = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errmsg != null && errmsg.length() > 0) {
                    Toast.makeText(Podcast_1585200176_f42cb59d1a.this, errmsg, Toast.LENGTH_LONG).show();
                }
            }
        }

        public AudioCacheServiceReceiver() {
            super();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
     * started from another screen never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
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
                if (seekBar != null) {
                    // The same millisecond position drives the seek bar and the elapsed time text;
                    // while seekBar is null the broadcast changes nothing.
                    int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // The time view is looked up once and kept in the field for later broadcasts
                    // and for progressUpdater.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title through setTrackTitle, which also stores
                // it in statusText so it is saved with the instance state and shown again after
                // recreation.
                String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

        public AudioServiceReceiver() {
            super();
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

        public SetRingtoneReceiver() {
            super();
        }
    }

    /**
     * Handles the PlaylistManager service outcomes: LOADED and EXPANDED replace the playlist with
     * the manager's current playlist, NOT_LOADED starts an expansion from the resource arrays, and
     * an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old one: the service is handed the new list only if it had no
                // playlist or was playing this screen's.
                boolean usePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Podcast_1585200176_f42cb59d1a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Every loaded playlist gets the stored repeat mode and this screen's shuffle
                    // mode, whatever was saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Before the list is rebuilt, setPlaylistTrackInfo carries the service's
                    // current track index and player state over to the new playlist instance.
                    setPlaylistTrackInfo(playlist);

                    refreshList();
                    // A freshly loaded playlist is written back at once; the EXPANDED branch has
                    // no such call because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
                    // goto_current_track is visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the EXPANDED broadcast then delivers it.
                expandPlaylist();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the LOADED branch, minus the immediate save.
                boolean usePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Podcast_1585200176_f42cb59d1a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistTrackInfo(playlist);

                    refreshList();

                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The animation started by expandPlaylist is stopped whether or not the manager
                // returned a playlist.
                stopRefreshAnimation();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not the name
                    // of a PlaylistStatus constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
            super();
        }
    }

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on
     * these two values.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * File names handed to the PlaylistManager and the cache service; CACHE_FILE_NAME is merged
     * into the shared "audio_cache.dat" each time the cache service is bound or re-entered in
     * onStart.
     */
    final static String PLAYLIST_FILE_NAME = "Podcast_1585200176_f42cb59d1a_playlist.json";
    final static String CACHE_FILE_NAME = "Podcast_1585200176_f42cb59d1a_cache.dat";
    /**
     * Set to true in the static initializer; when false, the context menu offers no Download
     * entries.
     */
    private static boolean downloadsEnabled;
    private static ParentChecker parentChecker;
    /**
     * Bound playback service; set by playbackConnection and cleared only in onDestroy, so it may
     * still be non-null after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarting is set when the start and bind are requested and audioCacheBound when the
     * connection arrives; onStop clears both, and onStart checks both so it never binds twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields hold the dialog's text and scroll offset; they are written by
     * setTrackInfo, saved in onSaveInstanceState and restored in onCreate so the dialog survives
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog's fetch is in
     * progress, and it is saved as a parcelable so recreation can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on another thread is seen by isNewHtml on the main thread; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded through PlaylistManager; it decides whether
     * onCreate loads or builds the list, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, -1 meaning none; whichever of
     * refreshList or the playback connection first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The episodes shown; it is replaced by PlaylistManager broadcasts and, when the service
     * already holds the same playlist, by the service's own instance.
     */
    private Playlist playlist;
    private AudioSource audioSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Resolved once in onCreate and used to name the activity in the fallback share text.
     */
    int brandIndex = -1;
    /**
     * Remembered across the asynchronous permission dialogs so the track and sound kind are known
     * when the answer arrives; -1 means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int noTrackPosition = -536870913;
    private int noTrackPositionSaved = -536870913;
    /**
     * Same bound/binding pair as for the cache service, guarding against a second bind from
     * onStart or playTrackAt.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAvailable = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted by showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * True for any non-null html that differs from lastBadHtml; with lastBadHtml still null, every
     * non-null string counts as new, and a null html is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The sequence is the PendingIntent request code, so intents for different tracks with
     * different sequences stay separate instead of one overwriting another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist source, int trackIndex, String title, int sequence) {
        Intent intent = createPlayIntent(context, source, trackIndex, title);

        return PendingIntent.getService(context, sequence, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
     * PendingIntent that starts a PlaylistManager load of this screen's playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist source, int trackIndex, String title) {
        Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

        if (source != null) {
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", source.id);
        }

        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1585200176_f42cb59d1a_PlaylistManager.getActionPrefix());

        // An empty title is treated like no title and the extra is left out.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps18.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1585200176_f42cb59d1a_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // IdGenerator.nextId gives the load PendingIntent its own request code so it does not
        // replace one made earlier.
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri", leaving out absent parts
     * and their commas, then wraps it in the listening_to string. For example a title T with only
     * a date gives "T (formatted date) uri", and with no fields at all the brackets are left out,
     * giving "T uri".
     */
    private String buildShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            // Without a title only the uri is shared; a null item, or an item with neither title
            // nor uri, gives an empty text that still goes through listening_to.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasDate = false;

                if (date != null && date.length() > 0) {
                    hasDate = true;
                }

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;

                            if (hasDate) {
                                // The parsed date is formatted for the current locale with the
                                // date shown and month and weekday names abbreviated.
                                Date trackDate = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(Podcast_1585200176_f42cb59d1a.this, trackDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date trackDate = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(Podcast_1585200176_f42cb59d1a.this, trackDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasDate) {
                                Date trackDate = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(Podcast_1585200176_f42cb59d1a.this, trackDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date trackDate = DateParser.parse(date);
                                title += DateUtils.formatDateTime(Podcast_1585200176_f42cb59d1a.this, trackDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                // The uri is always appended last, after a single space.
                title += item.uri;
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The type codes 1, 2 and 3 stand for ringtone, notification and alarm; they also serve as the
     * permission request code so onRequestPermissionsResult can tell which sound was being set.
     * The pending fields are written first because the permission answer arrives later.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        // Setting a sound requires storage write permission; without it the method asks for it and
        // returns, and onRequestPermissionsResult finishes the work on a grant.
        if (ContextCompat.checkSelfPermission(Podcast_1585200176_f42cb59d1a.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1585200176_f42cb59d1a.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, which holds the type
                                // stored at the top of this method unless a cancel cleared it
                                // first.
                                ActivityCompat.requestPermissions(Podcast_1585200176_f42cb59d1a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }

                            // The negative button and any other button both drop the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system dialog is requested directly with the
                // type as request code.
                ActivityCompat.requestPermissions(Podcast_1585200176_f42cb59d1a.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Maps the type codes to the RingtoneManager constants that setRingtoneForTrack and
        // getRingtoneTypeName expect; an unknown code does nothing.
        switch (type) {
            case 1: {
                setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        // On the direct path the work is done, so nothing remains pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * WRITE_SETTINGS cannot be asked for with a runtime permission dialog, so after the rationale
     * the user is sent to the system screen that toggles it for this package; onActivityResult
     * checks the outcome under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri picks which app's toggle the settings screen shows.
                        settingsIntent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the PlaylistManager service to load this screen's saved playlist file with the given
     * age limit; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.LOAD",
                null, Podcast_1585200176_f42cb59d1a.this, Podcast_1585200176_f42cb59d1a_PlaylistManager.class);

        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Clears the fetch state first so that, if the activity is saved after this point, no fetch is
     * restarted on recreation. The dialog work is posted through the handler so it runs on the
     * main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so a fresh progress dialog is built the
                    // next time one is needed.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, shoutcastInfo);
                    // New info always opens scrolled to the top; the dialog is marked as showing
                    // before showDialog so onPrepareDialog fills in its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo() {
        // After both fields are null, onSaveInstanceState stores no GettingTrackInfo item and the
        // progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog's text fields from an item and optional Shoutcast info. Artist, album and
     * year are always set to empty strings, so onPrepareDialog hides those sections; description
     * comes from the item as it is.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        // Compares by reference with ShoutcastInfo.empty(); with real info the title gains the
        // song title after a blank line, and status, listener counts and bitrate fill the
        // Shoutcast section one per line.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
            shoutcastText = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // A plain item gets an empty Shoutcast text, which hides that section in the dialog.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button argument;
     * cancelling with back or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast_1585200176_f42cb59d1a.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false when the given cache service is null or the filename is null or empty, since
     * the full path comes from the cache service.
     */
    private boolean isExternalStorageFileExists(AudioCacheService audioCacheService, String filename) {
        boolean exists = false;

        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                // The full path comes from the cache service, so the check depends on where it
                // keeps its files.
                File checkFile = new File(audioCacheService.getFilePath(filename));
                exists = checkFile.exists();
            }
        }
        return exists;
    }

    /**
     * Before the service adopts a new playlist instance, moves the service's current track and
     * player state onto it. When the service holds a different playlist altogether, the method
     * returns without calling setPlaylist, so that playback is left alone.
     */
    private void setPlaylistTrackInfo(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // From the receiver, newPlaylist and playlist are already the same object, so the
                // index is only worked out when the service's playlist is not identical to it.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when the item at that index is
                    // the one the service is playing; otherwise the playing item is looked up in
                    // the new list, first by equality and then by uri. For example, if a new
                    // episode is added at the top, the playing episode moves from index 3 to 4 and
                    // indexOf returns 4.
                    int requestedPosition = servicePlaylist.getCurrentIndex();
                    if (requestedPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(requestedPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            requestedPosition = newPlaylist.indexOf(currentItem);
                            if (requestedPosition == -1) {
                                requestedPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            requestedPosition = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(requestedPosition)) {
                        newPlaylist.setCurrentIndex(requestedPosition);
                    }
                }

                // The player state is copied so the list and the context menu, which read
                // playlist.playerState, match the running player.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or held this one, so the service switches
            // to the new instance.
            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 2;
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState keeps it;
     * the view is looked up lazily and the cached reference is cleared by playTrackAt and onStop.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position current, then, if the adapter has an item there and the service is bound,
     * hands the service this playlist and sends it a PLAY intent for that index. With no service
     * only the playlist's current index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                // The intent uses the service's own play action and class, so it goes to the
                // already bound service instance.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());
                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", position);

                if (audioCacheService != null) {
                    // A saved position of zero or more from the cache is sent as the resume point;
                    // a negative value means none, and the service starts from wherever it
                    // chooses.
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos >= 0) {
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", pos);
                    }
                }

                startService(serviceIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // Binds only when not yet bound; the binding flag is set first so onStart and
                // onStop see the pending bind.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony; each failing check
     * shows a toast. On success SetRingtoneService receives the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void setRingtoneForTrack(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Podcast_1585200176_f42cb59d1a.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(Podcast_1585200176_f42cb59d1a.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects RingtoneManager type constants, not the 1 to 3 menu codes, which are mapped first;
     * any other value throws IllegalArgumentException, including from the toast messages in
     * setRingtoneForTrack.
     */
    private String getRingtoneTypeName(int type) {
        String retval = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                retval = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                retval = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                retval = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return retval;
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in the preference file read by getRepeatMode. commit writes synchronously before
     * the toast appears.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // A single Toast is reused so repeated taps replace the shown text rather than
            // queueing one toast per tap; a null or empty message shows nothing.
            if (toast == null) {
                toast = Toast.makeText(Podcast_1585200176_f42cb59d1a.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built without tracks as the manager's current playlist, then asks the
     * PlaylistManager service to expand the four resource arrays into this screen's file and save
     * it. The refresh animation started here is stopped when the EXPANDED or ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1585200176_f42cb59d1a_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(Podcast_1585200176_f42cb59d1a.this);
        expander.id = "Podcast_1585200176_f42cb59d1a/podcast_playlist_7";
        expander.type = PlaylistType.MANUAL;
        expander.shuffleMode = getPlayMode();
        // Repeat is OFF here, but the EXPANDED handler overwrites it with the stored repeat mode
        // once the expanded playlist arrives.
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a_Episode";

        Playlist staticPlaylist = expander.build();
        // The manager reads this static current playlist, so it must be set before the EXPAND
        // intent is started.
        Podcast_1585200176_f42cb59d1a_PlaylistManager.setCurrentPlaylist(staticPlaylist);

        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585200176_f42cb59d1a_track_files);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585200176_f42cb59d1a_track_titles);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585200176_f42cb59d1a_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585200176_f42cb59d1a_track_types);

        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Asks the manager to save the result to PLAYLIST_FILE_NAME, which is why the EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist and cache source,
     * then restores the saved scroll position. Autoplay runs only when both playlist and service
     * are present; otherwise the playback connection handles it when it binds.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed both as click listener and as context-menu listener, and the
            // cache service may still be null here.
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585200176_f42cb59d1a);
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

        // Scrolls to the row index saved under listIndex by savePlaybackState.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean usingPlaylist = false;

            // Autoplay starts only if the player is stopped, or paused on another playlist. For
            // example, with autoPlayTrack 2 and the service paused on this same playlist, nothing
            // plays, but the request is still consumed and reset to -1.
            if (autoPlayTrack >= 0) {
                usingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !usingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                usingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !usingPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Defaults to OFF when nothing was saved; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences settings = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);
        String name = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Gives the shuffle mode applied to built, expanded and loaded playlists; retval starts as
     * SEQUENTIAL, which is what callers receive.
     */
    private ShuffleMode getPlayMode() {
        ShuffleMode retval = ShuffleMode.SEQUENTIAL;

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Missing preferences give index 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index in this activity's preferences; it is called from onPause and before a manual refresh,
     * and does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), which occurs for example with an empty list or when no row is
            // fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retval = false;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            retval = true;
        }

        return retval;
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install, so only M and later
     * need the system check.
     */
    private boolean canWriteSettings() {
        boolean retval = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(Podcast_1585200176_f42cb59d1a.this);
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * A device with no TelephonyManager is assumed to have telephony; PHONE_TYPE_NONE, as on a
     * tablet without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            result = true;
        } else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshAnimating and
     * replayed by onCreateOptionsMenu; otherwise the item's action view is expanded at once.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * The manager reads the playlist from its static current playlist, so that must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.SAVE",
                null, this, Podcast_1585200176_f42cb59d1a_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Podcast_1585200176_f42cb59d1a_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * An AsyncTask instance can execute only once, so every sync creates a new task; the previous
     * one is cancelled with interruption and its onPostExecute then skips the redraw.
     */
    private void startCacheSyncTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onEpisodeClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        Intent newIntent = new Intent(Podcast_1585200176_f42cb59d1a.this, Podcast_1585200176_f42cb59d1a_Episode.class);
        // CLEAR_TOP brings back an Episode activity that is already on the back stack instead of
        // stacking a second one.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("TRACK_INDEX", itemIndex);

        // The playlist is published to the manager before the Episode screen is launched.
        Podcast_1585200176_f42cb59d1a_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is wrapped in ActivityLauncher and passed to AdLoader.showInterstitial.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, newIntent));
    }

    /**
     * Builds the episode's context menu: the group id is the action code and the item id is the
     * episode index, both read back in onContextItemSelected. Remote episodes that are not
     * downloaded get download and stream choices; local or downloaded ones get play controls and
     * Delete; Track info is always offered and Share when available. With no cache service only
     * those last two appear.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int menuItemIndex) {
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            final int openedItemIndex = menuItemIndex;
            AudioItem item = playlist.getItem(openedItemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // The remote branch applies to items that are remote, not local files and not
                // already downloaded.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        // offered only while the episode is not queued, downloading, downloaded or playing
                        boolean canDownload = false;

                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(item.uri);
                            canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }

                        if (canDownload) {
                            // Download and play is hidden while the episode is streaming, but
                            // plain Download is still offered.
                            if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(11, openedItemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, openedItemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download only while the download is running.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
                        menu.add(13, openedItemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;

                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Streaming stays available for statuses such as NONE, QUEUED or PAUSED;
                        // it is hidden while streaming, downloading, playing or already
                        // downloaded.
                        canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, openedItemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    boolean usingService = false;

                    if (audioService != null) {
                        usingService = playlist.isSameAs(audioService.getPlaylist());
                    }

                    boolean usingTrack = false;

                    if (usingService) {
                        usingTrack = playlist.isCurrentIndex(openedItemIndex);
                    }

                    // Pause needs this track to be current in the service's playlist and playing;
                    // Stop and Rewind also cover paused, with Rewind only past position zero. For
                    // other tracks Rewind appears when the cache holds a saved position above
                    // zero.
                    if (usingTrack && audioService.isPlaying()) {
                        menu.add(16, openedItemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (usingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, openedItemIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, openedItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = audioCacheService.getProgress(item.uri);

                        if (seekPos > 0) {
                            menu.add(18, openedItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean usingService = false;

                    if (audioService != null) {
                        usingService = playlist.isSameAs(audioService.getPlaylist());
                    }

                    boolean usingTrack = false;

                    if (usingService) {
                        usingTrack = playlist.isCurrentIndex(openedItemIndex);
                    }

                    // The local branch reads the player state recorded on the playlist, set by
                    // setPlaylistTrackInfo, instead of asking the service.
                    PlayerState playerState = playlist.playerState;

                    // Play is hidden only when this track is current and playing. For example, a
                    // current paused track shows Play and Stop, plus Rewind when the service
                    // position is above zero.
                    if (!usingTrack || playerState != PlayerState.Playing) {
                        menu.add(15, openedItemIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (usingTrack) {
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(16, openedItemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != PlayerState.Stopped) {
                            menu.add(17, openedItemIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, openedItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = audioCacheService.getProgress(item.uri);

                        if (seekPos > 0) {
                            menu.add(18, openedItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for episodes the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, openedItemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info, group 6, is added whenever the index is valid, whatever the cache and
            // player state.
            menu.add(6, openedItemIndex, 0, R.string.audio_context_menu_track_info);

            if (shareAvailable) {
                menu.add(4, openedItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585200176_f42cb59d1a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static parentChecker with the "material" argument whether the parent screen can be
     * reached.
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
     * On return from the write settings screen the remembered request is replayed through
     * setRingtoneWithPermission, which may still ask for storage permission; if writing is still
     * not allowed the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, Pause and Stop send the matching action to the
     * bound service; Prev and Next do the same only when the service is on this playlist, and
     * otherwise move the playlist's own current index without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands this screen's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());
                        int pos = 0;

                        if (playlist != null) {
                            pos = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", pos);

                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

                        startService(serviceIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.prev: {
                    // Only when the service is on this playlist is the action sent to it;
                    // otherwise the stored current position moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getPlayMode();

                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or no mode, and shows a toast naming the new mode.
                    RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF: {
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(RepeatMode.ONE_TRACK, message);
                            break;
                        }

                        case ONE_TRACK: {
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(RepeatMode.ALL_TRACKS, message);
                            break;
                        }

                        case ALL_TRACKS: {
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(RepeatMode.OFF, message);
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Decodes the context menu built in onCreateEpisodeContextMenu: the item id is the episode
     * index and the group id picks the action. An id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;

        int position = item.getItemId();
        boolean usePosition = position != -1;

        if (usePosition) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    // Groups 1 to 3 set the track as ringtone, notification or alarm sound when
                    // that kind is allowed; if settings cannot be written yet, the user is first
                    // sent to the settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                }

                // Shares the episode as plain text through an ACTION_SEND chooser; a missing
                // playlist or item shows a toast and nothing is sent.
                case 4: {
                    if (shareAvailable) {
                        Intent actionIntent = null;

                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(position);

                            if (contextItem != null) {
                                String shareText = buildShareText(contextItem);
                                if (shareText.length() == 0) {
                                    String brandName = ActivityIdResolver.getActivityName(this, brandIndex);
                                    shareText = getString(R.string.listening_to, brandName);
                                }

                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);

                        if (contextItem != null) {
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for that dialog starts the actual fetch.
                            pendingTrackInfoItem = contextItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }

                // Download and play: the PendingIntent replays this track through AudioService
                // once the download is done, and a fresh IdGenerator id keeps it apart from
                // earlier ones.
                case 11: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);

                        if (contextItem != null) {
                            if (contextItem.isRemote()) {
                                if (!contextItem.trackType.isLiveStream()) {
                                    int tmpIntentSequence = IdGenerator.nextId();
                                    Intent tmpIntent = null;
                                    PendingIntent tmpPendingIntent = createPlayPendingIntent(Podcast_1585200176_f42cb59d1a.this, playlist, position, contextItem.title, tmpIntentSequence);

                                    if (tmpPendingIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise a DOWNLOAD intent with the uri and
                                        // the autoplay extras starts the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(contextItem.uri, false, true, tmpPendingIntent);
                                        } else {
                                            tmpIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            tmpIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", contextItem.uri);
                                            tmpIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                                            tmpIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", tmpPendingIntent);

                                            startService(tmpIntent);
                                        }

                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Plain download follows the same two paths without autoplay, and skips local
                // items and live streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);

                        if (contextItem != null) {
                            if (contextItem.isRemote()) {
                                if (!contextItem.trackType.isLiveStream()) {
                                    Intent tmpIntent = null;

                                    if (audioCacheService != null) {
                                        audioCacheService.download(contextItem.uri, false);
                                    } else {
                                        tmpIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        tmpIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", contextItem.uri);
                                        tmpIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);

                                        startService(tmpIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancel needs a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextItem = playlist.getItem(position);

                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }

                    break;
                }

                // Stream and Play take the same path; playTrackAt decides from the cache state how
                // the service gets the track.
                case 14:
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and Stop act only when this index is the service's current track in this
                // playlist, so a stale menu for another track sends nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean usingService = playlist.isSameAs(audioService.getPlaylist());

                        if (usingService) {
                            boolean usingTrack = playlist.isCurrentIndex(position);

                            if (usingTrack) {
                                audioService.playerType = 2;

                                audioService.setUseCache(true);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean usingService = playlist.isSameAs(audioService.getPlaylist());

                        if (usingService) {
                            boolean usingTrack = playlist.isCurrentIndex(position);

                            if (usingTrack) {
                                audioService.playerType = 2;

                                audioService.setUseCache(true);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                // Rewind seeks the service to 0 when this is its current track, and resets the
                // saved cache position to 0 in both cases, so the next play starts from the
                // beginning.
                case 18: {
                    if (playlist != null) {
                        boolean refreshList = false;

                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;

                            audioService.setUseCache(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletion goes straight to the bound cache service or, when unbound, through a
                // DELETE intent; the DELETED broadcast later shows the toast.
                case 19: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);

                        if (contextItem != null) {
                            Intent tmpIntent = null;

                            if (audioCacheService == null) {
                                tmpIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                tmpIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", contextItem.uri);

                                startService(tmpIntent);
                            } else {
                                audioCacheService.deleteCachedFile(contextItem.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    retval = super.onContextItemSelected(item);
                }
            }
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, then either starts a playlist
     * load, builds the playlist from resources, or, if the manager is already busy, waits for its
     * broadcasts. Services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585200176_f42cb59d1a_activity_title);

        // The recycler view is used without a null check, so the layout must be in place once
        // super.onCreate returns.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Podcast_1585200176_f42cb59d1a.this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandIndex == -1) {
            brandIndex = ActivityIdResolver.getActivityId(this);
        }

        // trackInfo becomes true when the track info dialog was showing or being fetched when the
        // state was saved; it shortens the load's age limit below.
        boolean trackInfo;

        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfo;

            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfo = true;
            }

            String itemText = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = itemText;

            itemText = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = itemText;

            itemText = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = itemText;

            itemText = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = itemText;

            itemText = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = itemText;

            itemText = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = itemText;

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            itemText = savedInstanceState.getString("StatusText");
            statusText = itemText;

            // A restored title or error text is shown again through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(itemText);
            }

            // Restores the refresh animation request, the refresh item flag and the expandable
            // flag as they were saved.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested for autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is made; the result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Podcast_1585200176_f42cb59d1a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585200176_f42cb59d1a_track_types, R.array.Podcast_1585200176_f42cb59d1a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day
                long maxAgeMillis = 86400000L;

                // The age limit drops from one day to 0 when the track info dialog was open before
                // recreation.
                if (showingTrackInfo || trackInfo) {
                    maxAgeMillis = 0;
                }

                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with repeat off and the current shuffle mode, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(Podcast_1585200176_f42cb59d1a.this);
                expander.id = "Podcast_1585200176_f42cb59d1a/podcast_playlist_7";
                PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast_1585200176_f42cb59d1a_track_files,
                        R.array.Podcast_1585200176_f42cb59d1a_track_titles,
                        R.array.Podcast_1585200176_f42cb59d1a_track_descriptions,
                        R.array.Podcast_1585200176_f42cb59d1a_track_types);
                tracks.type = PlaylistType.MANUAL;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a_Episode";

                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a first creation computes the flags; on recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Podcast_1585200176_f42cb59d1a_track_types, R.array.Podcast_1585200176_f42cb59d1a_track_files);

                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            // Resumes the refresh animation for an expansion that is still running.
            if (Podcast_1585200176_f42cb59d1a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation is stored in displayRotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The track info dialog's inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views, and both its
     * OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(Podcast_1585200176_f42cb59d1a.this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast_1585200176_f42cb59d1a.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            // An indeterminate progress dialog; cancelling it cancels the running fetch and
            // removes the dialog so a new one is built next time.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast_1585200176_f42cb59d1a.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If no fetch task is set, cancelling only dismisses the dialog and the
                        // pending item stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Keeps the share item only when shareMenuEnabled and the refresh item only when
     * needRefreshAction; the refresh item reference is captured here so a remembered animation
     * request can be replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation now finds the item and clears refreshAnimating.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback does not run after destruction, and drops the service
     * reference kept since onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Actions that set both context and intent are launched as activities at the end; Stop sets an
     * intent but no context, so its intent is only sent to the service. The result is true if
     * handled here, otherwise the superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        Context context = null;
        String text = "";
        Intent intent = null;
        int trackIndex = -1;
        String title = null;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                title = null;
                RepeatMode repeatMode = RepeatMode.OFF;

                // The repeat items act only with a playlist present and show no toast, since the
                // title passed is null.
                if (playlist != null) {
                    setRepeatMode(repeatMode, title);
                    retval = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                title = null;
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;

                if (playlist != null) {
                    setRepeatMode(repeatMode, title);
                    retval = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                title = null;
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

                if (playlist != null) {
                    setRepeatMode(repeatMode, title);
                    retval = true;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

                break;
            }

            // Opens the Episode screen for the service's current track, but only when the service
            // is on this playlist with a current index; otherwise a toast is shown and the item
            // counts as handled.
            case R.id.goto_current_track: {
                boolean isCurrent = false;

                if (playlist != null && audioService != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }

                if (isCurrent && trackIndex != -1) {
                    intent = new Intent(Podcast_1585200176_f42cb59d1a.this, Podcast_1585200176_f42cb59d1a_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast_1585200176_f42cb59d1a_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(Podcast_1585200176_f42cb59d1a.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    retval = true;
                }

                context = this;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast_1585200176_f42cb59d1a.this, audioService.getClass());

                    startService(intent);
                }

                retval = true;

                break;
            }

            // The scroll position and player state are saved before a manual re-expansion replaces
            // the list.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                retval = true;

                break;
            }

            // Share text comes from the service's now-playing text plus the track uri, else from
            // buildShareText for the playlist's current item, else from the activity name.
            case R.id.share: {
                text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildShareText(track);
                }

                if (text.length() == 0) {
                    String brandName = ActivityIdResolver.getActivityName(this, brandIndex);
                    text = getString(R.string.listening_to, brandName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                context = this;

                break;
            }

            case R.id.preferences: {
                intent = new Intent(Podcast_1585200176_f42cb59d1a.this, PodcastPreferences.class);
                context = this;
                break;
            }
        }

        if (context != null && intent != null) {
            startActivity(intent);
            retval = true;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfiguration = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each of the artist,
     * album, year, Shoutcast and description sections shows its heading, divider and text only
     * when its text is non-empty and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String text = null;

                        // A missing or empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(text);
                    }

                    View infoView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    infoView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the pending layout, when
                                // the description text has its full height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Starting the fetch here means it begins each time the progress dialog is prepared.
            // Live streams fetch Shoutcast metadata unless their uri matches lastBadHtml; assets
            // are read through an asset file descriptor and other items remotely. Each task
            // reports through a callback built for this activity and item.
            case GETTING_TRACK_INFO_DIALOG: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {

                        // A uri equal to lastBadHtml skips the metadata fetch and shows the dialog
                        // with empty Shoutcast info.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            PodcastItemCallback callback = new PodcastItemCallback(Podcast_1585200176_f42cb59d1a.this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            String[] uri = {item.uri};
                            metadataTask.execute(uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback(Podcast_1585200176_f42cb59d1a.this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }

                                AssetFileDescriptor assetFD = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch state is cleared and
                                // PodcastItemStartTask is posted for the item instead.
                                e.printStackTrace();

                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new PodcastItemStartTask(Podcast_1585200176_f42cb59d1a.this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;

                            String[] params = {item.uri};
                            remoteInfoTask.execute(params);
                        }
                    }
                } else {
                    // With no pending item, for example after it was cleared, an error task is
                    // posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new PodcastTrackInfoErrorTask(Podcast_1585200176_f42cb59d1a.this));
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * goto_current_track is visible under the same test that onOptionsItemSelected uses: the
     * service is on this playlist and the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean isCurrent = false;
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                if (isCurrent && trackIndex != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kind passed by setRingtoneWithPermission; a grant sets
     * that sound for the remembered track, and the pending fields are cleared afterwards whatever
     * the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist: an EXPANDED status expands again, and a SAVED
     * status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Podcast_1585200176_f42cb59d1a_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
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
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the last stored value is kept in the field and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);

            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the playback and cache services if neither bound nor
     * binding, and registers each receiver that onStop left null, so each start registers every
     * receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(Podcast_1585200176_f42cb59d1a.this);

        // The binding flag is set before bindService so a second onStart, or playTrackAt, does not
        // bind again before the connection arrives.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.SoldeDex.andapps18.audio.action.START",
                    null, Podcast_1585200176_f42cb59d1a.this, AudioService.class);
            bindIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent startIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            startService(startIntent);
            bindService(startIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            // When already bound, the shared cache file is reloaded and this screen's cache file
            // merged into it, as the connection does on first bind.
            if (audioCacheService != null) {
                audioCacheService.setItem("audio_cache.dat");
                audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Receives playback broadcasts; AudioServiceReceiver ignores them unless the service is on
        // this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, cancels the sync
     * task, unbinds both services and unregisters the four receivers, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1585200176_f42cb59d1a_PlaylistManager.isSavingOrExpanding(Podcast_1585200176_f42cb59d1a.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, which also drops the pending connection.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter loses its cache source before the service reference is nulled below, so rows
        // do not read a service that is no longer bound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioSource(null);
        }

        // The cache is saved while the service reference is still set; the call also receives a
        // null reference if the cache never connected.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheStarting) {
            unbindService(cacheConnection);

            audioCacheBound = false;
            audioCacheStarting = false;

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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A title color of -1 leaves the stored toolbar color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class is loaded, so every instance shares the same checker and
        // download setting.
        parentChecker = new ParentChecker();
        downloadsEnabled = true;
    }

    /**
     * Copies the service position into the seek bar and elapsed time; a position of -1 shows
     * "0:00". It reposts itself every second only while the service is playing, so it stops once
     * playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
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
     * On connect, if the service already holds a non-empty playlist that is the same as this one,
     * the screen adopts the service's instance so both share one object; otherwise the service is
     * given this screen's playlist. A sync run and any pending autoplay follow.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service object is taken from the binder's serviceReference, so the binder must
            // be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;

                        audioService.setUseCache(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;

                    audioService.setUseCache(true);
                }

                // The sync task is started once a service is connected so cache statuses reflect
                // the player state.
                startCacheSyncTask();

                // Autoplay runs here when refreshList ran before the service connected; each
                // branch resets its request so it runs once.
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

        // Only the bound flag is cleared; the service reference stays set until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, reloads the shared cache file, merges this screen's cache file into it, turns on
     * cache use for the player when it is on this playlist, gives the adapter the cache as source
     * and starts a sync run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setItem("audio_cache.dat");

            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);

            if (audioService != null) {
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(audioCacheService);
            }

            startCacheSyncTask();
        }

        // On disconnect the adapter is detached from the cache and the bound flag cleared;
        // audioCacheService itself is nulled only by onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;

            audioSource = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(null);
            }
        }
    };

    /**
     * Each run flips the elapsed time view between visible and invisible and then toggles
     * blinkVisible, so successive runs alternate; while the time view is null nothing changes.
     */
    private Blinker blinkScheduler = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
}
