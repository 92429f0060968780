/*
 * Lists a podcast's episodes and controls their playback and download from one screen. The
 * playlist is either built at once from resource arrays or requested from
 * Podcast2125_PlaylistManager, whose local broadcasts swap it in and hand it to the bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * receivers; onStop saves the playlist, cancels the background cache check and undoes the bindings
 * and registrations. CacheSyncTask reconciles cache entries with files on disk and with the
 * player's state. Context menu items carry their action in the group id and the track index in the
 * item id.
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
import android.media.AudioManager;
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
 * Acts as its own click, episode click and episode context-menu listener, so EpisodeAdapter calls
 * back into onClick, onEpisodeClick and onCreateEpisodeContextMenu. The fields below are shared by
 * the receivers, the service connections and the dialog and task callbacks. All of these run on
 * the main thread except CacheSyncTask.doInBackground.
 */
public class Podcast2125 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {

    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Gates the Download and Download-and-play entries of the episode context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; the share actions use it to
     * name this screen when no track text is available.
     */
    int appTitleId = -1;
    /**
     * The pending ringtone action (menu group 1, 2 or 3) while a permission is being requested, or
     * -1 when none is pending. It is paired with pendingTrackIndex, and both are reset to -1 after
     * each grant, denial or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    //region Broadcast receiving inner classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for the cache service's local broadcasts and matches on the
         * action string, so any other action is ignored. A status change or a loaded cache file
         * redraws the list. A deleted download and an error message are shown as long toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only when the URI belongs to this playlist, since
                // indexOfUri gives -1 for URIs it does not hold. An empty or missing URI extra is
                // ignored.
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast2125.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
                // Either cache file name counts, matching the two names handled in
                // cacheConnection. Once one has loaded, a fresh CacheSyncTask rechecks the entries
                // against the disk, and the list is redrawn straight away with what is known now.
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast2125_cache.dat"))) {
                    syncTaskStart();

                    EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do here

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message is dropped rather than shown as a blank toast.
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast2125.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the player's local broadcasts, but only while the service is playing a playlist that
     * isSameAs this one. Broadcasts about another screen's playlist therefore leave this list, the
     * seek bar and the title untouched.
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

                // A state change (playing, paused, stopped and so on) can change every row's
                // status icon, so the whole list is redrawn.
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit
                    // TimeFormatter.formatMillis takes; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // The label is looked up on first use and cached. A layout without
                    // time_current leaves it null, and then only the seek bar moves.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }

            } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do now

            } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do now

            } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the error in statusText, so onSaveInstanceState keeps
                // it and onCreate shows it again after recreation.
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the results that Podcast2125_PlaylistManager broadcasts. A loaded or expanded
     * playlist replaces the current one, a playlist that could not be loaded triggers an
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. The service is re-pointed only if it held
                // no playlist or one that isSameAs the old one, so playback of another screen's
                // playlist is not taken over.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode comes from the stored preference and the shuffle mode from
                // getShuffleMode. They are stamped onto the incoming playlist so this screen's
                // modes survive the swap.
                Playlist.RepeatMode repeatMode = getRepeatModeOrOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist, the adapter and the menu as they
                // were.
                Playlist newPlaylist = Podcast2125_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistFromService copies the service's current track and player state
                    // into the new instance before the adapter shows it. savePlaylist then writes
                    // that merged result to Podcast2125_playlist.json.
                    setPlaylistFromService();
                    refreshAdapter();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
                    // goto_current_track is visible.
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable on disk, the playlist is rebuilt from the resource arrays
                // through an EXPAND request. Its result arrives here again as PLAYLIST_EXPANDED or
                // ERROR.
                startPlaylistExpand();

            } else if ("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as the loaded case, but without savePlaylist: startPlaylistExpand
                // has already asked the manager to save after expanding.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOrOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast2125_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService();
                    refreshAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The expansion is over whether or not it produced a playlist, so the refresh
                // action's progress view is collapsed.
                hideRefreshAction();

            } else if ("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here

            } else if ("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name. valueOf throws
                // IllegalArgumentException for any string that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING needs action here: it ends the refresh progress that
                // startPlaylistExpand started.
                String statusString = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Registered so that SetRingtoneService results are received while the screen is started. Both
     * of its outcomes are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here

            } else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    //endregion

    //region Private methods for building pending intents
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int episodeIndex, String title, int requestCode) {
        // Wraps the play intent as a service PendingIntent so AudioCacheService can start playback
        // once a download finishes. Callers pass a fresh IdGenerator request code; the platform
        // treats PendingIntents with equal intents and equal request codes as one, so distinct
        // codes keep one track's request from replacing another's.
        Intent intent = buildPlayIntent(context, playlist, episodeIndex, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when there is a playlist, and the manager's action prefix. The title is added
     * only when it is non-empty. A second PendingIntent, which starts a LOAD of
     * Podcast2125_playlist.json through the manager, is attached as an extra and gets its own
     * IdGenerator request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int episodeIndex, String title) {
        Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", episodeIndex);
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX", Podcast2125_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps18.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast2125_PlaylistManager.createLoadIntent(context, "Podcast2125_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
    //endregion

    private AudioService audioService;
    /**
     * Set by cacheConnection once bound and cleared in onStop, so it can be null at any moment;
     * callers check it before use.
     */
    private AudioCacheService cacheService;
    /**
     * The receivers are non-null only between onStart and onStop. onStart's null checks keep a
     * receiver from being registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list the adapter shows. It is replaced as a whole by the manager's broadcasts or by the
     * service's own instance in audioConnection, and it stays null until the static build or a
     * load finishes.
     */
    private Playlist playlist;
    private AudioSource currentSource;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode so repeated taps replace one toast's text instead of queueing a
     * toast for each tap.
     */
    private Toast toast = null;

    /**
     * Only the newest CacheSyncTask is kept: syncTaskStart cancels the previous one, and onStop
     * cancels the current one and clears the field.
     */
    private CacheSyncTask syncTask;

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle; it is saved and restored across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private int savedPosition = NO_PLAYBACK_YET;
    private int savedDuration = NO_TRACK_YET;

    /**
     * audioBinding becomes true when bindService is called, and audioBound becomes true when the
     * connection arrives. onStart binds only when both are false. onStop unbinds when either is
     * true, so a bind still in flight is released too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the refresh progress should be showing but the menu item does not exist yet;
     * onCreateOptionsMenu starts the progress once it finds the item. The flag is saved across
     * recreation.
     */
    private boolean refreshRunning;

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main thread. Track info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position and reschedules itself every 1000 ms through the seek bar while
     * the service reports playing, so it stops on its own once playback stops. A position of -1 is
     * passed to the bar unchanged and shows as 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00"); //default when we don't know it
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks for track 0 to be played as soon as both a playlist and the service are available;
     * refreshAdapter or audioConnection consumes the request.
     */
    private boolean startPlaybackPending;
    /**
     * True when the resource arrays need expanding by the manager. That also makes the playlist
     * saved on stop and refreshable from the menu.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of refreshAdapter and audioConnection runs with both playlist and service present consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation captured in onCreate; -1 until then or when there is no display.
     */
    private int rotation = -1;

    /**
     * Null until onCreateOptionsMenu finds R.id.refresh, and set back to null when refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect, it loads the cache files, lets the player use the cache if it plays this
     * playlist, gives the cache to the adapter and starts a check of its entries. On disconnect,
     * the adapter's audio source is cleared so rows stop reading the lost service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setItem("audio_cache.dat"); // load both cache files
            cacheService.mergeAndDelete("Podcast2125_cache.dat");

            // The cache is switched on only for the player's session of this playlist, leaving
            // another screen's playback settings alone.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(cacheService);
            }

            syncTaskStart();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            currentSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(null);
            }
        }
    };

    /**
     * On connect, it reconciles this playlist with the service's. An empty service takes this
     * playlist. A service that already holds the same playlist keeps its instance, and this
     * activity adopts it so both share one current index and player state. A service holding some
     * other playlist is left as it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as free to take over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here, playlist and the service's playlist are one object, so index
                        // changes made on either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Runs whether or not the playlist was adopted, because the service's current item
                // decides which rows show PLAYING, STREAMING or PAUSED.
                syncTaskStart();

                // A pending auto-play track wins over a pending start. Both are cleared after one
                // play so refreshAdapter, which checks the same fields, does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The goto_current_track visibility depends on audioService, which has only now become
            // non-null.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible; blinkVisible holds the
     * state to apply on the next run.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Asks the shared navigationHelper whether the parent screen can be reached, using the key
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A fixed flag read by the base class; the hooks that follow are fixed as well: a list screen,
     * a toolbar, and no custom window color.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to inflate audio_main. onCreate then dereferences recycler from
        // this layout and passes contentAdLayout to AdLoader.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics hooks return constants: the activity title string and the type Podcast.
        return getString(R.string.Podcast2125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static String buildEventName() {
        // Lower-cases the type and appends _event, so Podcast becomes podcast_event.
        String type = "Podcast".toLowerCase();

        return type + "_event";
    }

    /**
     * Sets up the list, restores the dialog and refresh state, then gets a playlist. If the
     * manager is idle, an expandable playlist is requested from disk and a fixed one is built at
     * once. If the manager is already busy, its broadcast delivers the playlist later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2125_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, so it can skip remeasuring
        // itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved, so an id already set on this instance is kept.
        if (appTitleId == -1) {
            appTitleId = ActivityIdResolver.getActivityId(this);
        }

        // true while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // A restored pending item marks track info as pending even when the dialog flag was
            // false, for example when recreation happened during the fetch. onPrepareDialog then
            // resumes the fetch.
            trackInfoPending = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SIS_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);

            // Shows the last status or error text again right after recreation, before any new
            // broadcast arrives.
            statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the value stays -1, so nothing is auto-played.
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is loading, no second request is sent; its result reaches this
        // instance through PlaylistManagerReceiver.
        if (!Podcast2125_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2125_track_types, R.array.Podcast2125_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to one day old is accepted (60*60*24*1000 = 86,400,000 ms).
                // While track info is showing or pending, a max age of 0 is passed instead.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? 60*60*24*1000 : 0;

                loadPlaylist(maxAgeMilliseconds);

            } else {
                // build a static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same fixed id, type, modes and detail activity that startPlaylistExpand
                // uses, so a fixed playlist and an expanded one are described alike.
                expander.id = "Podcast2125/podcast_playlist_2";
                Playlist.PlaylistExpander e = expander.addTracks(this, R.array.Podcast2125_track_files, R.array.Podcast2125_track_titles, R.array.Podcast2125_track_descriptions, R.array.Podcast2125_track_types);
                e.type = Playlist.PlaylistType.MANUAL;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = Playlist.RepeatMode.OFF;
                e.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2125_Episode";
                playlist = e.build();

                // The fixed playlist is ready at once, so the adapter is created now and pending
                // auto-play is checked.
                refreshAdapter();
            }
        } else {
            // On a first launch while a load is in flight, expandability is worked out here. After
            // recreation, the values restored from the bundle are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2125_track_types, R.array.Podcast2125_track_files);
            }

            // Mid-expansion, the refresh progress is shown, or deferred until the menu exists.
            if (Podcast2125_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream on this screen, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Guarded, since the rotation is read only when a default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Asks the manager service to read Podcast2125_playlist.json no older than the given age in
     * milliseconds. Its answers are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.action.LOAD", null, this, Podcast2125_PlaylistManager.class);
        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2125_playlist.json");
        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
     * only while the dialog is showing; otherwise no offset is written, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null; an absent key reads back as null, which onCreate treats as
        // nothing pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SIS_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(SIS_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY, refreshRunning);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SIS_STATUS_TEXT, statusText);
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

    /**
     * When the screen returns from stopped, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED starts a new expansion, SAVED reloads the file with the one-day
     * limit (86,400,000 ms), and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast2125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected  void onToolbarSwatchReady(int dominant, int accent) {
        // -1 means no dominant color was found, so the previous toolbar color is kept.
        if (dominant != -1) {
            toolbarColor = dominant;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Seeds the manager with a playlist that has this screen's id, type, modes and detail activity
     * but no tracks added. It then asks the manager to expand the four resource arrays into it and
     * save the result to Podcast2125_playlist.json. The progress it starts is ended by a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast2125_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.id = "Podcast2125/podcast_playlist_2";
        ex.type = Playlist.PlaylistType.MANUAL;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = Playlist.RepeatMode.OFF;
        ex.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2125_Episode";
        Podcast2125_PlaylistManager.setPlaylist(ex.build());
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2125_track_files);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2125_track_titles);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2125_track_descriptions);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2125_track_types);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2125_playlist.json");
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Also clears the deferred flag, so a menu created later does not restart the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }

    private void updateRefreshAction() {
        // without a menu item yet, remember to start the progress once the menu is created
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the progress in the toolbar.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRunning = false;
        } else {
            refreshRunning = true;
        }
    }

    /**
     * Decides whether the transport buttons and menus act on the service or only on this screen's
     * playlist index.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Carries the service's position into playlist, then makes the service use it. An identical
     * instance needs no index copy. An equivalent but separate instance lends its current index,
     * or the index of the service's current item when that index no longer points at it. An
     * unrelated service playlist returns early and leaves the service alone.
     */
    private void setPlaylistFromService() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // when the service plays another instance of this playlist, carry its current track and state over
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // For example, suppose the service is at index 3 but its current item is not
                    // item 3 of its list. Index 3 is then replaced by indexOf of the current item,
                    // or by indexOfUri when indexOf finds nothing. A final -1 is rejected by
                    // isValidIndex, which leaves this playlist's index unchanged.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistIndex = playlist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                        playlist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The player state is copied even for identical instances, so the rows and the
                // context menu can read playlist.playerState.
                playlist.playerState = audioService.getState();
            }

            // A null service playlist also ends up here, so the service simply receives this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.action.SAVE", null, this, Podcast2125_PlaylistManager.class);
        saveIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2125_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // setPlaylist, which must happen before the service is started.
        Podcast2125_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout again once the base class signals a delayed load.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll row and the player index before the screen can be stopped or
        // destroyed.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Binds AudioService and AudioCacheService and registers the four receivers. The cache service
     * is also started, so it keeps running after onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a bind is in flight or already done, so two starts in a row do not bind
        // twice.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent bindIntent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT asks the platform to treat the cache service as important as this
            // activity while it is bound.
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setItem("audio_cache.dat"); // load both cache files
            cacheService.mergeAndDelete("Podcast2125_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it to null, so a null field means it is not registered.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in this order: save, cancel the cache check, unbind the player, detach the
     * adapter, save the cache, unbind the cache, unregister the receivers. The adapter is detached
     * before the cache unbinds so rows never read a released service, and the cache is saved while
     * cacheService is still set.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save of this instance's
        // playlist starts while the manager is writing.
        if (playlistExpandable && !Podcast2125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioSource(null);
        }

        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next setTrackTitle looks the title view up again.
        trackTitleView = null;
        seekBar = null;

        // The refresh item belongs to a menu that may be rebuilt, so its progress is collapsed and
        // not deferred.
        hideRefreshAction();
    }

    /**
     * Cancels any track info fetch and forgets the pending item. audioService is dropped here
     * rather than in onStop, so the reference survives a stop and start pair.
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
     * Play points the service at this playlist and sends PLAY for the current index, or 0 without
     * a playlist. Pause and stop go straight to the service. Prev and next go to the service only
     * when it plays this playlist; otherwise they just move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev only moves this screen's index and
                // playback there goes on.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step toasts
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeOrOff();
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
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP reuses a detail screen already in the task instead of stacking another. The
        // playlist goes to it through the manager's static setter, and the launch is handed to
        // AdLoader.showInterstitial wrapped in an ActivityLauncher.
        Intent detailsIntent = new Intent(this, Podcast2125_Episode.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra("TRACK_INDEX", index);
        Podcast2125_PlaylistManager.setPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, detailsIntent));
    }

    /**
     * Builds a row's long-press menu. Each item uses the action as its group id and trackIndex as
     * its item id, which onContextItemSelected decodes. Cache-dependent items appear only while
     * the cache service is bound; Track info appears for any valid index, and Share only when
     * shareTrackEnabled.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // Remote items not yet downloaded get the download and stream controls. Local
                // files, assets and downloaded items go to the else branch, which offers play and
                // delete controls.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing, and Download-and-play is also hidden while streaming.
                        // Example: status NONE shows both, while STREAMING shows only Download.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the download is actually running.
                    if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing; for example, a QUEUED item shows Stream.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service plays this playlist and the row is
                    // that playlist's current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // For the current remote row, Pause needs playing, and Stop needs playing or
                    // paused, plus Rewind once the position is past 0. Other rows get Rewind when
                    // the cache holds saved progress above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // Read from playlist.playerState, which setPlaylistFromService copies from the
                    // service.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is shown unless this row is current and playing. Example: a current row
                    // in Preparing shows Play, Pause and Stop.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a download already on disk.
                    if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Group 6 opens the track info flow through the progress dialog.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            if (shareTrackEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The share item is kept only when shareActionEnabled, and then shown as an always-visible
        // action with an icon.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            // refreshMenuItem must be assigned before updateRefreshAction runs; without it, the
            // call would defer the progress again instead of showing it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only while the service plays this playlist and an index is current; this matches
        // the check in the goto_current_track handler.
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }

            goToCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Supplies the shuffle mode stamped onto playlists built or reloaded on this screen.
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
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes. A missing value
     * gives OFF, and a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeOrOff() {
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service, the playlist and the stored preference, then shows the
     * message if there is one. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatModes, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatModes);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatModes;
        }

        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatModes.name());
                // commit writes synchronously, so a later getRepeatModeOrOff reads the new value
                // at once.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled fall through to the base class; this includes the repeat items when
        // there is no playlist.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Opens the detail screen on the playing track. With no playlist, no service,
                // another playlist playing or no current index, it falls through to the
                // no-current-track toast.
                if (playlist != null && audioService != null) {
                    boolean usePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();

                    if (usePlaylist && playlistIndex != -1) {
                        Intent detailsIntent = new Intent(this, Podcast2125_Episode.class);
                        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast2125_PlaylistManager.setPlaylist(playlist);
                        startActivity(detailsIntent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll row is saved first so refreshAdapter can return the list to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text is the service's now-playing text plus its current item's URI when it
            // has a track. Otherwise the local current item goes through buildTrackText. Otherwise
            // a listening line names the activity. Example: now-playing Ep 5 and URI u give
            // listening_to(Ep 5), a space, then u.
            case R.id.share:
                String linkText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so only the URI is used in
                    // that case.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (linkText.length() > 0) {
                            linkText = linkText + " ";
                        }
                        linkText = linkText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    linkText = buildTrackText(audioItem);
                }

                if (linkText.length() == 0) {
                    linkText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, appTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences. With a playlist, it also stores the player state name and the current
     * index; restoreScrollPosition reads listIndex back.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstItemIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the EpisodeAdapter on first use; otherwise it swaps in the new playlist and, if
     * bound, the cache. Then it restores the scroll and handles pending playback. Playback starts
     * only when the service is stopped, or paused on another playlist, so a running session of
     * this playlist is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast2125));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setAudioSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack is consumed even when playback is skipped. Without a service, both
                // pending values wait for audioConnection.
                if (autoPlayTrack >= 0) {
                    boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else {
                    if (!startPlaybackPending) {
                        return;
                    }
                    boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                        playTrackAt(0);
                    }
                }

                startPlaybackPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItemIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * Cancels the running check before starting another, so the field refers only to the newest
     * run; cancel(true) may interrupt the worker thread.
     */
    private void syncTaskStart() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * Reconciles cache entries off the main thread. A downloaded entry whose file is gone is
     * unflagged; a DOWNLOADED status without the flag is flagged if the file exists, or reset to
     * NONE otherwise. With a service, queued remote non-live items start downloading, stale
     * PLAYING or STREAMING marks become STOPPED, and the current item is marked STREAMING, PLAYING
     * or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            // nothing to do here
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // A local copy, so onStop setting the field to null mid-loop cannot change the service
            // this run works on.
            final AudioCacheService cacheService = Podcast2125.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Read once per run. When storage is not readable, no file counts as present.
                boolean storageAvailable = StorageUtils.isStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // A placeholder item stands in when the service plays another playlist.
                    AudioItem serviceItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // Each loop also checks isCancelled, so a cancel from syncTaskStart or onStop
                    // ends the walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(serviceItem);

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // is this item valid?
                                boolean fileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }

                            } else { // only set downloaded->not, not loaded->loaded from here.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // is this item valid?
                                    boolean fileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued items start only when external storage is available, and only
                            // for remote, non-live tracks.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) { // download it
                                    cacheService.download(item.uri, false);
                                }

                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // A playing or streaming mark on any item other than the service's
                                // current item of this playlist is stale and becomes STOPPED.
                                if (!isServicePlaylist || !isCurrentItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // A stopped service leaves the current item's status untouched; only
                        // playing and paused are written.
                        if (isServicePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;

                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run; playback marks are left as they
                    // are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // is this item valid?
                                boolean fileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else { // only set downloaded->not, not loaded->loaded from here.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // is this item valid?
                                    boolean fileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read in onCreate;
     * PREF_LIST_INDEX is a preferences key for the scroll row.
     */
    private static final String SIS_STATUS_TEXT = "StatusText";
    private static final String SIS_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String SIS_LAST_BAD_HTML = "LastBad7Html";
    private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * The URI recorded for a failed stream metadata fetch, which isDifferentFromLastHtml uses to
     * skip fetching it again. Being volatile, a write from any thread is visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so onPrepareDialog can
     * restart the fetch after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Filled by showTrackInfo or the track info callbacks and rendered by onPrepareDialog. A null
     * or empty field hides its section.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Builds share text from the title, then album, artist and a formatted date inside
     * parentheses, then the URI, all wrapped in listening_to. Example: title T, album A, no artist
     * or date, URI u give listening_to(T (A) u). Without a title only the URI is used, and with
     * neither the format gets an empty argument.
     */
    private String buildTrackText(AudioItem audioItem) {
        String linkText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.date;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // DateParser turns the stored date string into a Date; DateUtils
                            // prints it as a short localized date.
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ")";
                }

                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                linkText = trackTitle + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                linkText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, linkText);
    }

    /**
     * Creates each managed dialog; onPrepareDialog fills it before each show. Cancelling the
     * progress dialog, while a fetch is recorded, cancels the fetch and removes the dialog so it
     * is rebuilt next time. Closing the info dialog either way clears showingTrackInfo so it is
     * not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text together
     * when the value is empty. For the progress dialog, starts the fetch that suits the pending
     * item: stream metadata for live streams, tags from the file for assets, and remote tags
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; calling scrollTo before that would have no effect.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // A live stream is fetched unless its URI is the one that failed last time; in
                    // that case empty stream info is shown at once.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            // A failed fetch records this URI as failing and still shows the
                            // dialog, with empty stream info.
                            MetadataTask.DownloadListener callback = new Podcast2125MetadataListener(Podcast2125.this, audioItem);

                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);

                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoCallback callback;
                        pendingTrackInfoItem = audioItem;
                        // Fills title, artist, album, year and description from the tags, then
                        // shows the info dialog.
                        callback = new Podcast2125TrackInfoCallback(Podcast2125.this, audioItem);
                        // The asset path gets the playlist folder as a prefix when one is set:
                        // folder audio and URI ep1.mp3 give audio/ep1.mp3.
                        if (audioItem.isAsset()) {
                            String filename = audioItem.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            try {
                                AssetInfoTask task = new AssetInfoTask(callback);
                                trackInfoTask = task;
                                task.execute(getAssets().openFd(filename));

                            } catch (IOException e) {
                                // An asset that cannot be opened dismisses the progress dialog and
                                // shows the item's own title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast2125ShowTrackInfoTask(Podcast2125.this, audioItem));
                                }
                            }

                        } else {
                            // Non-asset items are read from their URI by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation that restored none, the
                    // progress dialog is dismissed at once and the failure is reported.
                    if (handler != null) {
                        handler.post(new Podcast2125TrackInfoErrorTask(Podcast2125.this));
                    }
                }
                break;
        }
    }

    /**
     * Ends the fetch and posts the UI work to the main thread: it removes the progress dialog,
     * fills the fields from the item and the stream info, and shows the info dialog. Artist, album
     * and year are blanked and the scroll is reset, since this path has only a title, a
     * description and stream details.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Compared by reference: only the exact instance returned by empty() counts as
                    // having no stream info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A reported song title follows the item title after a blank line: Radio
                        // and Tune give Radio, two line separators, then Tune.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
                        // A non-zero status shows as online and 0 as offline.
                        int statusResId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String text;
                        text = getString(statusResId) + lineSeparator;
                        text += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
                        text += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
                        text += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
                        text += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one; a null URI always gives
     * false, so it is never fetched.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Moves the playlist's current index. Then, if the adapter has an item there and the service
     * is known, it points the service at this playlist and sends PLAY for that index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", index);

                // Saved cache progress of 0 or more is sent as SEEK_TO so playback resumes there;
                // a negative value sends no seek.
                if (cacheService != null) {
                    int newPosition = cacheService.getProgress(audioItem.uri);
                    if (newPosition >= 0) {
                        intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", newPosition);
                    }
                }

                startService(intent);

                // Cleared so the title view is looked up again for the new track.
                trackTitleView = null;
                // Binds again with the PLAY intent if the connection has not arrived yet.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService after checks: external storage must be mounted, a
     * playlist and a valid index must exist, the item must not be live, and a phone device is
     * needed for type 1. rT is 1, 2 or 4, matching getRingtoneTypeLabel, which throws for any
     * other value.
     */
    private void setAsSound(int index, int rT) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(rT)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(rT)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && rT == 1) { // ringtones need a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", rT);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index and the group id holds the action, as set in
        // onCreateEpisodeContextMenu.
        int trackIndex = item.getItemId();
        // Any group not listed falls to the base class. Each listed group returns true even when
        // its own preconditions stopped it from acting.
        if (trackIndex != AdapterView.INVALID_POSITION) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 first need WRITE_SETTINGS, which is asked for through the system
                // settings screen; saveWithPermission then checks storage permission before
                // anything is written.
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        if (!canWriteSettings() ) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            saveWithPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationSoundEnabled) {
                        if (!canWriteSettings() ) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            saveWithPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmSoundEnabled) {
                        if (!canWriteSettings() ) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            saveWithPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareTrackEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String linkText = buildTrackText(audioItem);

                                if (linkText.length() == 0) {
                                    linkText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, appTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track information
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog so onPrepareDialog for the
                            // progress dialog finds it and starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            // The PendingIntent lets the cache service start playback of this
                            // track once the download completes.
                            PendingIntent autoplayIntent = buildPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                            if (autoplayIntent != null) {
                                // With the cache bound, the download is queued directly. Otherwise
                                // the same request goes to AudioCacheService as a DOWNLOAD intent,
                                // and startService creates the service if it is not running.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadAndPlayAudioItemIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlayAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                    downloadAndPlayAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                                    downloadAndPlayAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadAndPlayAudioItemIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadAudioItemIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                downloadAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                                startService(downloadAudioItemIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // stream
                case 15: // play
                    // Stream and Play share playTrackAt, which picks up any saved progress as the
                    // start point.
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and Stop act only on the current track of the playlist the service is
                    // playing, matching when the menu offers them.
                    if (audioService != null && playlist != null) {
                        boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // rewind
                    if (playlist != null) {
                        // For the current track, the player seeks to 0 and the saved progress is
                        // zeroed. For any other track, only the saved progress is zeroed, which
                        // playTrackAt later sends as SEEK_TO 0.
                        boolean rewound = false;
                        boolean playThisPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        if (playThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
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

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // With the cache bound the file is deleted directly; otherwise a
                                // DELETE intent asks the service to do it.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteAudioItemIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteAudioItemIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                startService(deleteAudioItemIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without that permission, it shows a
     * rationale when the platform asks for one, or else requests directly, using rT as the request
     * code so onRequestPermissionsResult knows the type. With the permission, it sets the sound
     * and clears the pending pair.
     */
    private void saveWithPermission(int rT, int trackIndex) {
        pendingPermissionRequest = rT;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the pending field at click time, which still holds the
                                    // rT recorded above.
                                    ActivityCompat.requestPermissions(Podcast2125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rT);
            }
            return;
        }

        // Menu group 3 (alarm) maps to sound type 4, which setAsSound and getRingtoneTypeLabel
        // expect; groups 1 and 2 keep their numbers.
        switch (rT) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the rT values used above. A grant runs setAsSound for the stored
     * track with the same mapping of 3 to 4. An empty grantResults array, as delivered when a
     * request is interrupted, counts as denied, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then opens the system's write-settings screen for this package. The
     * result comes back to onActivityResult with request code 50; declining or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int rT, int trackIndex) {
        pendingPermissionRequest = rT;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; the permission is checked again directly.
        // A granted permission resumes the remembered action through saveWithPermission, which
        // goes on to the storage check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }

            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for changing system settings, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this): true;
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text is saved across recreation even when no title
        // view exists.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private static final int NO_PLAYBACK_YET = -536870913;
    private static final int NO_TRACK_YET = -536870913;

    private int toolbarColor;

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only does not.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int rT) {
        switch (rT) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + rT);
    }
}
