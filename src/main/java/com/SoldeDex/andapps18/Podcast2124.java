/*
 * Shows one podcast's episode list and connects it to a bound AudioService for playback and a
 * bound AudioCacheService for downloads. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them. In between, the connections and
 * receivers write into the shared playlist field and redraw the RecyclerView adapter. An
 * expandable playlist comes from Podcast2124_PlaylistManager, which is asked by intent to load,
 * expand or save and answers by broadcast, passing the list through its static current-playlist
 * slot. CacheSyncTask reconciles cache state in the background, while menus and clicks become
 * service intents, permission requests and a track info dialog.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast2124 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener
{
    /** Whether download items are offered in the context menu. */
    private static boolean cacheMenuEnabled = true;

    /**
     * Static, so every instance of the activity shares it. isParentReachable asks it whether a
     * parent of the "material" kind can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Uses are guarded
     * by a null check, either directly or through a guard such as isPlayingThisPlaylist. Several
     * paths call setPlaylist on it, and the last caller decides which playlist the service holds.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects and cleared in onStop after unbinding. EpisodeAdapter
     * receives it as its audio source so that rows can show download state. While it is null,
     * download and delete requests fall back to starting AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager. onStart creates and registers a receiver only when its field is null,
     * and onStop unregisters it and clears the field, so repeated start and stop cycles never
     * register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs through this field. Each place that starts a new CacheSyncTask first
     * cancels the one stored here, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset from its scroll view while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. It is saved in instance state and
     * reapplied by a posted scrollTo in onPrepareDialog. showTrackInfo and refreshTrackInfoViews
     * reset it to 0, so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo and carried across recreation
     * through instance state. In onPrepareDialog a null or empty value hides that section's
     * heading, divider line and text. The title instead falls back to a "no title" string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The "Track info" menu choice sets it before showing
     * the progress dialog, and onPrepareDialog starts the fetch for it. It is cleared by
     * showTrackInfo, resetTrackInfoViews, a cancelled progress dialog or onDestroy. A non-null
     * value is saved in instance state so that onCreate can tell a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo or resetTrackInfoViews drop it when the fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewBadHtml compares a live stream's URI with this value, and stream metadata is fetched
     * only when the two differ. The value is carried across recreation through instance state
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by Podcast2124_PlaylistManager instead of being
     * read directly. It decides whether onStop saves the playlist and whether onRestart reloads
     * it. onCreate also uses it to decide whether the refresh action is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available.
     * onServiceConnected and refreshAdapter clear it after trying, and autoPlayTrack takes
     * precedence when both are set.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item while the menu keeps it, else null. refreshSpinning records that the
     * spinner was requested while no item existed yet, and onCreateOptionsMenu starts it once the
     * item is found. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button or a cancel clears
     * it, and onPrepareDialog fills the dialog only while it is set. After recreation, a true
     * value also makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. Playlists broadcast by Podcast2124_PlaylistManager replace
     * it. When the service already holds an equal list, the service's own instance replaces it, so
     * both share the current index and the player state.
     */
    private Playlist playlist;
    private AudioSource playlistCache;
    /**
     * The seek bar and the time text are updated by progressUpdater and by POSITION_CHANGED
     * broadcasts. The two text views are looked up lazily with findViewById while null.
     * playTrackAt and onStop clear trackTitleView so that it is looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    private String statusText;
    /**
     * Starts at -1 to mean "not set", and onCreate fills it from ActivityIdResolver.getActivityId.
     * The share actions pass it to ActivityIdResolver.getActivityName to get a fallback title.
     */
    int accentColor = -1;
    /**
     * The pending system-sound request: the type (1 ringtone, 2 notification, 3 alarm) and the
     * track index, both -1 when nothing waits. They outlast the trip through the write-settings
     * screen and the storage permission dialog. A denial or a completed request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * cacheConnecting is set when onStart issues bindService, and cacheBound is set once the
     * connection arrives. onStop unbinds when either is set, which also releases a bind still in
     * flight, and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;

    /**
     * IDs of the managed dialogs that onCreateDialog builds and onPrepareDialog fills; showDialog
     * and removeDialog refer to them.
     */
    private static final int dialogID_TrackInfo = 2;
    private static final int dialogID_GettingTrackInfo = 3;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat control replace the
     * message instead of queuing a new toast each time.
     */
    private Toast toast = null;
    private int lastColor = -536870913;
    private int defaultColor = -536870913;

    /**
     * playbackBound is set just before each bindService call, and playbackConnecting while a
     * connection is live. onStop unbinds when either is set and clears both, so each bind is
     * paired with one unbind.
     */
    private boolean playbackConnecting = false;
    private boolean playbackBound = false;

    /** Determines whether setting an item as the ringtone is enabled. */
    private boolean ringtoneStorageAllowed = false;
    /** Determines whether setting an item as the notification sound is enabled. */
    private boolean ringtoneSettingsAllowed = false;
    /** Determines whether to enable setting the alarm sound. */
    private boolean ringtoneAlarmAllowed = false;

    /** Determines whether the share item is offered in the context menu. */
    private boolean shareEnabled = true;
    /** Determines whether to show the share action in the action bar. */
    private boolean showShareAction = true;

    /**
     * Flipped on every run of the blink runnable, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity and bound to the main thread's looper, so background fetch
     * callbacks can post dialog work back to the UI thread through it.
     */
    private final Handler handler = new Handler();

    /** The current display's rotation value. */
    private int displayRotation = -1;

    /** If auto-play is requested, holds the index to play. */
    private int autoPlayTrack = -1;

    /** Holds the ServiceConnection to the AudioService. */
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference may yield null, which is why
            // the block below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // This flag marks a live connection. onStop unbinds when it or playbackBound is set,
            // and playTrackAt binds again only when it is clear.
            playbackConnecting = true;
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service with no list, or an empty one, takes this activity's
                    // playlist with player type 2 and cache use switched on. A service holding a
                    // different list is left alone, so playback started elsewhere continues.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    else
                    {
                        // When the service already holds an equal list, its instance replaces ours
                        // and the adapter is pointed at it. The highlighted row, current index and
                        // player state then come from the service.
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // The sync is restarted because play statuses can now be read from the
                    // service. A run started before the connection only checked files.
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    // The track requested by the intent wins over pendingAutoPlay, and both are
                    // cleared so that auto-play happens once. refreshAdapter clears them as well
                    // if it reaches them first.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay)
                    {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu recompute whether the
            // jump-to-current-track item is visible, which depends on the service now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only playbackConnecting is cleared here. playbackBound stays set, so onStop still
            // unbinds the connection.
            playbackConnecting = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound tells onStop that a live cache binding must be released.
            cacheBound = true;

            // The shared cache file is selected first, and the activity's own cache file name is
            // then passed to mergeAndDelete. onStart repeats the same pair when the service is
            // already bound.
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast2124_cache.dat");
            // If the service already plays this list, it is switched to cache use now that a cache
            // is available.
            if (audioService != null)
            {
                if (playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        // Audio needs to be downloaded/streamed using the cache
                        audioService.setUseCache(true);
                    }
                }
            }

            // Giving the adapter the cache lets each row read download status and saved progress.
            // The disconnect callback and onStop set the adapter's source back to null.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setAudioSource(audioCacheService);
            }

            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            // Restarted so that file checks and statuses are reconciled against the freshly
            // connected cache.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache also removes the adapter's audio source, so rows stop reading from
            // a service that is gone.
            cacheBound = false;
            playlistCache = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setAudioSource(null);
            }
        }
    };

    /** Blinks the time display. */
    private Blinker blinkRunnable = new Blinker(new Runnable()
        {
            @Override
            public final void run()
            {
                // Each run toggles the time view's visibility and blinkOn together. Until the view
                // has been found, a run changes nothing.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /** Updates the progress of the time display and the seekbar. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the service position, which is -1 when there is none, into the seek bar and
            // the time text, and shows "0:00" for -1. It reposts itself every 1000 ms only while
            // the service reports playing, so the loop ends by itself when playback stops or the
            // seek bar is null.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String text = TimeFormatter.formatMillis(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(text);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives broadcasts from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // STATUS_CHANGE only redraws the list, because the adapter reads download states from
            // the cache.
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action))
            {
                // A toast appears only when the deleted URI belongs to this playlist; deletions of
                // files from other lists pass silently.
                String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast2124.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action))
            {
                // LOADED is acted on only for the two cache file names this activity uses, the
                // shared one and its own. The sync is then restarted against the loaded data and
                // the list is redrawn.
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast2124_cache.dat")))
                {
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors with an empty or missing message are not shown.
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast2124.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts while this playlist is in the service
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // STATE_CHANGED only redraws the list so that rows reflect the new playback state; the
            // two extras are read but not used.
            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The new position in milliseconds, 0 when the extra is absent, moves the seek
                    // bar and the time text. Nothing happens while seekBar is null.
                    int newPosition = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    String text = TimeFormatter.formatMillis(newPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(text);
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action))
            {
                // Service errors replace the track title text through setStatusText, which also
                // keeps the message for instance state.
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives broadcasts from the {@link Podcast2124_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The flag is computed before playlist is replaced, because isSameAs must compare
                // the service's list with the list shown until now. A service holding no list also
                // counts as current.
                boolean isThisPlaylistTheCurrentOne = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
                    {
                        isThisPlaylistTheCurrentOne = true;
                    }
                }

                // Repeat mode comes from the stored preference and shuffle from getPlayOrder, and
                // both overwrite the modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast2124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use currently loaded list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist hands the list over while keeping the service's
                    // current track. The later setPlaylist applies only when the service had no
                    // list or an equal one.
                    updateServicePlaylist(playlist);

                    // Present it for user interaction
                    refreshAdapter();
                    // The loaded list is written back at once through the manager, with the modes
                    // just applied.
                    savePlaylist();

                    if (isThisPlaylistTheCurrentOne)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the actionbar, such as expand menu item
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start creating playlist
                expandPlaylist();
            }
            else if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that no save starts here, because the
                // expand request already asked the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                boolean isThisPlaylistTheCurrentOne = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
                    {
                        isThisPlaylistTheCurrentOne = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast2124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use currently loaded list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Present it for user interaction
                    refreshAdapter();

                    if (isThisPlaylistTheCurrentOne)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update the actionbar, such as expand menu item
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra carries a PlaylistStatus constant name. Only ERROR_EXPANDING has an
                // effect, stopping the refresh spinner; a missing extra and other statuses are
                // ignored.
                String statusString = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (statusString != null) ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null)
                {
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible. */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without both a service and a list. A service with no playlist gets the new
        // one directly. Otherwise a service list that isSameAs rejects is left in place, and the
        // method returns before touching it.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.ensureInitialized();
                // In both callers, newPlaylist and the playlist field are the same object. When
                // the service list isIdenticalTo it, the index search is skipped and only the
                // player state is copied.
                if (!audioPlaylist.isIdenticalTo(playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // If they represent the same songs,
                    // the service may have a different grouping that is not visible to us.
                    // Try to find equivalent audio item in our playlist to fix the grouping.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI. Example: the service reports index 2, but its
                    // current item is the episode now at position 5 of the new list, so index 5 is
                    // set on newPlaylist.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // First try matching the item itself
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Resort to matching by URL
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the player state lets the context menu and rows judge playing or paused
                // from the playlist without asking the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Repeat mode applied to the playlists of this activity. */
    private Playlist.RepeatMode getRepeatMode()
    {
        // This returns the mode setRepeatMode stored under REPEAT_MODE, OFF until one is chosen.
        SharedPreferences settings = getSharedPreferences(
                "com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast2124_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 is the one requestWriteSettingsPermission passes to
            // startActivityForResult. resultCode is not used; the permission is checked again with
            // canWriteSettings, and the stored request either continues or is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Permission was denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // Use stream service
                    if (audioService != null)
                    {
                        // Play hands this playlist to the service before starting it, so pressing
                        // play switches the service to this list. The track index is the list's
                        // current one, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE",
                                2);
                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // Previous here, and next below, go to the service only while it holds this
                    // list. Otherwise only the list's selection moves and the rows redraw, without
                    // starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Move the list to the previous item
                            playlist.previous();

                            // Update the list view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Move the list to the next item
                            playlist.next(Playlist.AdvanceMode.MANUAL);

                            // Update the list view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Only the message is looked up; the play order is left unchanged
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap advances the repeat mode one step in the cycle OFF, ONE_TRACK,
                    // ALL_TRACKS, OFF and shows its message. For example, a tap while ONE_TRACK is
                    // stored switches to ALL_TRACKS with the "repeating all songs" toast.
                    switch (getRepeatMode())
                    {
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

    private boolean hasNewBadHtml(String badHtml)
    {
        // True for a URI that differs from lastBadHtml. While lastBadHtml is still null, any
        // non-null URI counts as new, and a null URI never does.
        return ((badHtml != null) && !badHtml.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the bound service and to the shown playlist, then stores its name under
     * REPEAT_MODE in the preferences file that getRepeatMode reads, so later loads reuse it.
     * commit writes synchronously before the toast shows. A null or empty message, as the options
     * menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Update whatever is playing
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist object regardless
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            if ((toast != null) && (toast.length() > 0))
            {
                if (this.toast == null)
                {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null)
                {
                    this.toast.setText(toast);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Marks index as current, then plays the adapter's item at that index through the service.
     * Nothing starts when the adapter has no such item or when the service is not bound.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, Podcast2124.this, audioService.getClass());

                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", index);
                if (audioCacheService != null)
                {
                    // A saved cache progress of 0 or more is sent as SEEK_TO, so playback resumes
                    // where it stopped. A negative value means no saved position, and playback
                    // starts at the beginning.
                    int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition >= 0)
                    {
                        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(serviceIntent);

                // Clear the current title view so it is looked up again
                trackTitleView = null;

                // Without a live connection, the same play intent is also used to bind.
                // playbackBound is set first so that onStop releases the binding.
                if (!playbackConnecting)
                {
                    // Bind to it too
                    playbackBound = true;
                    bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onEpisodeClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast2124_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen receives only the index. The playlist itself travels through the
        // manager's static current-playlist slot, which is filled before the launch.
        Podcast2124_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through ActivityLauncher so that it follows AdLoader's interstitial.
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Each entry uses the track index as its item id and a group id for the action, which
     * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info, 4 share. With a bound cache, a
     * remote item that is not downloaded gets download and stream choices, and any other item gets
     * play, pause, stop and delete choices. Without a bound cache service, only track info and
     * share are offered.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int index)
    {
        // Set up context menu to play the audio file
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null)
                {
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() &&
                            !audioCacheService.isDownloaded(audioItem.uri))
                    {
                        if (cacheMenuEnabled)
                        {
                            // Check if file is already in cache
                            boolean enableDownload = true;
                            if (enableDownload)
                            {
                                String uri = audioItem.uri;
                                if (audioCacheService != null)
                                {
                                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                                    // Download is offered only when the cache has not already
                                    // queued, started, finished or begun playing this URI.
                                    if ((status == CacheItem.CacheStatus.QUEUED) ||
                                            (status == CacheItem.CacheStatus.DOWNLOADING) ||
                                            (status == CacheItem.CacheStatus.DOWNLOADED) ||
                                            (status == CacheItem.CacheStatus.PLAYING))
                                    {
                                        enableDownload = false;
                                    }
                                }
                            }

                            if (enableDownload)
                            {
                                // Download-and-play is hidden while the item streams, leaving
                                // plain download.
                                if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                                {
                                    int groupID = 11;
                                    int menuItemId = Menu.NONE;
                                    menu.add(groupID, index, menuItemId,
                                            R.string.audio_context_menu_download_and_play);
                                }

                                int groupID = 12;
                                int menuItemId = Menu.NONE;
                                menu.add(groupID, index, menuItemId,
                                        R.string.audio_context_menu_download);
                            }
                        }

                        // Only an existing download can be cancelled
                        boolean enableCancel = false;
                        if (!enableCancel)
                        {
                            String uri = audioItem.uri;
                            // Cancel is offered only while the cache reports the URI as
                            // downloading.
                            if ((audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING))
                            {
                                enableCancel = true;
                            }
                        }
                        if (enableCancel)
                        {
                            menu.add(13, index, Menu.NONE,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        boolean enableStream = true;
                        if (enableStream)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService != null)
                            {
                                CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                                // Stream is offered unless the item already streams, is
                                // downloading, is downloaded or is playing.
                                if ((status == CacheItem.CacheStatus.STREAMING) ||
                                        (status == CacheItem.CacheStatus.DOWNLOADING) ||
                                        (status == CacheItem.CacheStatus.DOWNLOADED) ||
                                        (status == CacheItem.CacheStatus.PLAYING))
                                {
                                    enableStream = false;
                                }
                            }
                        }
                        if (enableStream)
                        {
                            menu.add(14, index, Menu.NONE,
                                    R.string.audio_context_menu_stream);
                        }

                        boolean isItemInService = false;
                        if (audioService != null)
                        {
                            // The item counts as in the service only when the service holds this
                            // list and this index is the list's current one.
                            if (playlist.isSameAs(audioService.getPlaylist()))
                            {
                                // Same list selected
                                if (playlist.isCurrentIndex(index))
                                {
                                    // The same audio item
                                    isItemInService = true;
                                }
                            }
                        }

                        if (isItemInService)
                        {
                            // For the service's current item, the live service state decides the
                            // choices. Pause is offered while playing, stop while playing or
                            // paused, and rewind when the position is past 0. For other items,
                            // rewind depends on progress saved in the cache.
                            if (audioService.isPlaying())
                            {
                                menu.add(16, index, Menu.NONE,
                                        R.string.audio_context_menu_pause);
                            }
                            if (audioService.isPlaying() || audioService.isPaused())
                            {
                                menu.add(17, index, Menu.NONE,
                                        R.string.audio_context_menu_stop);

                                if ((audioService != null) && (audioService.getPosition() > 0))
                                {
                                    int groupID = 18;
                                    int menuItemId = Menu.NONE;
                                    menu.add(groupID, index, menuItemId,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                            else
                            {
                                if (audioCacheService.getProgress(audioItem.uri) > 0)
                                {
                                    int groupID = 18;
                                    int menuItemId = Menu.NONE;
                                    menu.add(groupID, index, menuItemId,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else
                        {
                            if (audioCacheService.getProgress(audioItem.uri) > 0)
                            {
                                int groupID = 18;
                                int menuItemId = Menu.NONE;
                                menu.add(groupID, index, menuItemId,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        boolean isItemInService = false;
                        if (audioService != null)
                        {
                            if (playlist.isSameAs(audioService.getPlaylist()))
                            {
                                // Same list selected
                                if (playlist.isCurrentIndex(index))
                                {
                                    // The same audio item
                                    isItemInService = true;
                                }
                            }
                        }
                        // This branch reads the state copied into the playlist by
                        // updateServicePlaylist instead of asking the service. Play is offered
                        // unless this very item is playing, so a paused current item shows play
                        // and stop but no pause.
                        AudioService.PlayerState playerState = playlist.playerState;

                        if (!isItemInService || (playerState != AudioService.PlayerState.Playing))
                        {
                            menu.add(15, index, Menu.NONE,
                                    R.string.audio_context_menu_play);
                        }

                        if (isItemInService)
                        {
                            if ((playerState == AudioService.PlayerState.Playing) ||
                                    (playerState == AudioService.PlayerState.Preparing))
                            {
                                menu.add(16, index, Menu.NONE,
                                        R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.PlayerState.Stopped)
                            {
                                menu.add(17, index, Menu.NONE,
                                        R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0))
                            {
                                int groupID = 18;
                                int menuItemId = Menu.NONE;
                                menu.add(groupID, index, menuItemId,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            if (audioCacheService.getProgress(audioItem.uri) > 0)
                            {
                                int groupID = 18;
                                int menuItemId = Menu.NONE;
                                menu.add(groupID, index, menuItemId,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        if (audioItem != null)
                        {
                            // Delete is offered only for a file the cache reports as downloaded.
                            if (audioCacheService.isDownloaded(audioItem.uri))
                            {
                                int groupID = 19;
                                int menuItemId = Menu.NONE;
                                menu.add(groupID, index, menuItemId,
                                        R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                // Track info is added for any valid index, and share is added as well when
                // shareEnabled is set.
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);

                if (shareEnabled)
                {
                    menu.add(4, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId = item.getGroupId();
        int index = item.getItemId();

        // Item ids are track indexes, so an id of -1 belongs to another menu and goes to the
        // superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (groupId)
        {
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                    {
                        // Each download-and-play gets a fresh request code so that its
                        // PendingIntent is not merged with an earlier one, because PendingIntent
                        // matching ignores extras. The PendingIntent plays this index of this list
                        // and is handed to the cache with the download request.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent contentIntent = buildPlayPendingIntent(
                                this, playlist, index, audioItem.title, requestCode);

                        if (contentIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, contentIntent);
                            }
                            else
                            {
                                // Set up request to cache info which will notify progress also
                                Intent serviceIntent = new Intent(
                                        "com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT",
                                        contentIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            // Set up request to cache info which will notify progress also
                            Intent serviceIntent = new Intent(
                                    "com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Cancel the download
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14: // Stream
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 17: // Stop
                // Stop playing the audio
                boolean enabled = false;
                // Stop applies only when the service holds this list and this index is its current
                // one; otherwise nothing is sent.
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            // Same list selected
                            if (playlist.isCurrentIndex(index))
                            {
                                // The same audio item
                                enabled = true;
                            }
                        }
                    }
                }

                if (enabled)
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 15: // Play
                // Play the audio
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if (audioService != null)
                {
                    // Pause follows the same rule as stop: only the service's current item of this
                    // list is paused.
                    boolean changePaused = false;
                    if (playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            // Same list selected
                            if (playlist.isCurrentIndex(index))
                            {
                                // The same audio item
                                changePaused = true;
                            }
                        }
                    }

                    if (changePaused)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18: // Rewind to start
                if ((audioService != null) && (playlist != null))
                {
                    // For the service's current item, playback seeks to 0 and the saved progress
                    // is reset. For any other item, only the saved progress is reset, which needs
                    // the cache service. The list redraws only when one of these happened; for
                    // example, rewinding a non-current episode while the cache is unbound changes
                    // nothing.
                    boolean rewound = false;
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
                                    audioItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog reads it
                        // for the progress dialog to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(dialogID_GettingTrackInfo);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // Use selected track
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // The share text is built the same way as for the options menu's
                            // share, from the selected item's title, details and URI.
                            String trackText = buildNowPlayingText(audioItem);
                            if (trackText.length() == 0)
                            {
                                trackText = getString(R.string.listening_to,
                                        ActivityIdResolver.getActivityName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 1: // Ringtone
                // Each system-sound choice runs only when its allow flag is set. It proceeds at
                // once when system settings may be written, and otherwise asks for that permission
                // first while remembering the type and index.
                if (ringtoneStorageAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 3: // Alarm
                if (ringtoneAlarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 2: // Notification
                if (ringtoneSettingsAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guard let nothing happen.
        return true;
    }

    private static String getAnalyticsEventName()
    {
        // Returns the activity type in lower case followed by "_event", that is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /** Requests write permission to set the current file as a system sound. */
    private void requestWriteSettingsPermission(int type, int index)
    {
        // Store the params from the triggering event
        pendingRequestCode = type;
        // The type and index are stored because the system settings screen returns through
        // onActivityResult, which has only these fields to continue with. OK opens that screen for
        // this package with request code 50. Cancel, back, or any other button clears the pending
        // request.
        pendingTrackIndex = index;

        String requestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: // Request permission
                        // Launch permission-related settings via intent
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // Do nothing, or stop
                    default:
                        // Permission was denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Permission was denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(requestMessage, requestListener, cancelListener);
    }

    /** Sets the specified system sound to be the selected item, requesting permission if needed. */
    private void setRingtoneAfterPermission(int type, int index)
    {
        // Store the params from the triggering event
        pendingRequestCode = type;
        // The request is stored again because this may be entered from onActivityResult, and the
        // storage permission flow needs it too. The request code given to requestPermissions is
        // the type, 1, 2 or 3, which onRequestPermissionsResult uses to pick the sound kind.
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean requestPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                requestPermission = true;

                String requestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Request permission
                                ActivityCompat.requestPermissions(Podcast2124.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // Do nothing, or stop
                            default:
                                // Permission was denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Permission was denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(requestMessage, requestListener, cancelListener);
            }

            // When no rationale is needed, the storage permission is requested straight away with
            // the type as request code.
            if (!requestPermission)
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The permission has already been granted. Simulate immediate result.
            switch (type)
            {
                case 1: // Ringtone
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending params
            pendingRequestCode = -1;
            // With the permission already held, no callback follows, so the pending request is
            // cleared here as onRequestPermissionsResult would do.
            pendingTrackIndex = -1;
        }
    }

    /** Returns true if the device or the current user can write system settings. */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no Settings.System.canWrite check, so writing is taken as
        // allowed.
        boolean allowedToWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowedToWriteSettings = Settings.System.canWrite(this);
        }
        return allowedToWriteSettings;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers back and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                // Specify a listener for when the user dismisses the dialog
                // so feedback can be sent to the caller that permission was denied
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the base delayed load, the banner is loaded into contentAdLayout again.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2124_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that its own size does not change with the adapter
        // contents.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hadTrackInfo = false;
        if (accentColor == -1)
        {
            // Filled once per instance, so a value already set is kept.
            accentColor = ActivityIdResolver.getActivityId(this);
        }

        if (savedInstanceState != null)
        {
            // Keys mirror onSaveInstanceState. A restored pendingTrackInfoItem marks a fetch that
            // was in progress, and hadTrackInfo records that for the load age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                // A restored status message is shown again at once.
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        if (callingIntent != null)
        {
            // The caller may ask for a track to play once the service connects; -1 means no
            // request.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);

            callingIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading, for example a load started by an earlier instance,
        // no second load is started. The flags are computed only on a first creation, and
        // otherwise the restored values stand. A running expansion gets its spinner back.
        if (Podcast2124_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast2124_track_types,
                        R.array.Podcast2124_track_files);
            }
            if (Podcast2124_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast2124_track_types,
                    R.array.Podcast2124_track_files);

            if (playlistExpandable)
            {
                // If track info was showing, load without a maximum age
                long maxAgeMillis = ((!showingTrackInfo && !hadTrackInfo) ? 86400000 : 0);
                needRefreshAction = true;
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Build the playlist directly from the R.array of audio files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The id and the detail class match those expandPlaylist uses for the same
                // playlist.
                expander.id = "Podcast2124/podcast_playlist_1";
                expander = expander
                        .addTracks(this, R.array.Podcast2124_track_files,
                                R.array.Podcast2124_track_titles,
                                R.array.Podcast2124_track_descriptions,
                                R.array.Podcast2124_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2124_Episode";

                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is stored in displayRotation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds a playlist with the id, modes and detail class but no tracks, and parks it in the
     * manager's current-playlist slot. It then asks the manager to expand the four track arrays
     * into it and save the result to the playlist file. The answer arrives as PLAYLIST_EXPANDED,
     * or as ERROR whose ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast2124_PlaylistManager.class);
        // Prepare the current playlist with files etc
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast2124/podcast_playlist_1";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2124_Episode";

        Playlist expandingPlaylist = expander.build();
        Podcast2124_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast2124_track_files);
        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast2124_track_titles);
        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast2124_track_descriptions);
        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast2124_track_types);
        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
                "Podcast2124_playlist.json");
        serviceIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void refreshAdapter()
    {
        // Does nothing until the RecyclerView exists. The first call creates the adapter with this
        // activity as click and context listener; later calls swap in the current playlist and,
        // when bound, the cache.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this,
                    this, playlist, audioCacheService, R.layout.podcast_list_row_podcast2124));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setAudioSource(audioCacheService);
                }
            }
        }

        // Restore previous scroll position
        restoreListScroll();

        // Auto-play runs only with both a playlist and a service, and only when the service is
        // idle: stopped, or paused on a different list. For example, if it is paused on this same
        // list, nothing starts, yet autoPlayTrack is still cleared so the request does not fire
        // later. With neither request pending the method returns early.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListScroll()
    {
        // Reads "listIndex", which saveListState writes to the activity's private preferences;
        // without a saved value the list starts at the top.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int curItemPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // Restore previous scroll position
                layoutManager.scrollToPosition(curItemPosition);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the position of the first fully visible list item
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled and the pending item dropped together with the activity, and
        // audioService is released.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. With status EXPANDED the list is
        // expanded again, and with SAVED it is reloaded from the file with a maximum age of 24
        // hours; other statuses leave it as it is.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast2124_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved on stop unless the manager is already saving it.
            if (!Podcast2124_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds the playback connection whether it is live or still pending, and clears both
        // flags.
        if (playbackConnecting || playbackBound)
        {
            unbindService(playbackServiceConnection);

            playbackConnecting = false;
            playbackBound = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setAudioSource(null);
        }

        // The cache is saved through the static helper before the cache binding is released and
        // the field cleared.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheConnecting)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;

            // Clear the instance upon closing
            audioCacheService = null;
        }

        // Receivers unregistered here are created again in onStart, so broadcasts sent while
        // stopped are not received.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view is cleared so that the next use looks it up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void saveListState()
    {
        // The first completely visible row is stored as "listIndex". The -1 returned when no row
        // is completely visible becomes 0. When there is a playlist, its player state name and
        // current index go into the same preferences.
        if (layoutManager != null)
        {
            // Get the position of the first fully visible list item
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == -1)
            {
                // No fully visible item, so use the top
                newIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", newIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs; onCreate reads its presence to choose
        // the load age.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored offset is written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuResId = R.menu.podcast_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuResId, menu);

        // When the share action is shown, it is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            // Set appearance of the share item in the action bar
            int shareId = R.id.share;
            MenuItem shareItem = menu.findItem(shareId);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the share item from the Action Bar
            int shareId = R.id.share;
            menu.removeItem(shareId);
        }

        // The refresh item stays only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now that the item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Intent intent = null;

                // Jump to current item in the list
                int currentIndex = -1;
                boolean enabled = false;
                // The jump is enabled only when the service holds this list and the list has a
                // current index. The episode screen then opens at that index, with the list passed
                // through the manager. Otherwise a "no current track" toast appears, and either
                // way the item counts as handled.
                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            // Same list selected
                            currentIndex = playlist.getCurrentIndex();
                            if (currentIndex != -1)
                            {
                                // The same audio item
                                enabled = true;
                            }
                        }
                    }
                }

                if (enabled)
                {
                    intent = new Intent(this, Podcast2124_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);

                    Podcast2124_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                    handled = true;
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // The repeat items in the options menu pass a null message, so they change the
                    // mode without a toast.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.refresh:
                // Refresh the list
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String trackText = "";
                // With a current track in the service, the text is the listening_to phrase around
                // the now-playing text, then a space and the item URI. For example, now-playing
                // "T" and URI "U" give the phrase for "T" followed by " U". The no_track
                // placeholder is not used as a title. Without a service track, the list's current
                // item goes through buildNowPlayingText, and with nothing at all the activity name
                // fills the phrase.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }

                        trackText += audioItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = buildNowPlayingText(audioItem);
                    }
                }

                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to,
                            ActivityIdResolver.getActivityName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visible only when the service holds this list and the list has a current index, the same
        // test onOptionsItemSelected uses for the jump.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSameList && (currentIndex != -1))
                {
                    visible = true;
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setStatusText(String text)
    {
        // The text is remembered so that onSaveInstanceState can carry it over and onCreate can
        // show it again.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    private void startRefreshAnimation()
    {
        // With the refresh item present, its action view is expanded at once. Without it,
        // refreshSpinning records the request so that onCreateOptionsMenu starts the spinner
        // later. For example, when onCreate finds an expansion running, refreshMenuItem is still
        // null, so only the flag is set.
        boolean needRefresh = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRefresh = false;
        }
        refreshSpinning = needRefresh;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view if there is one, and clears the pending request either way.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Start a load
        Intent serviceIntent = new Intent(
                "com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.LOAD", null, this,
                Podcast2124_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
                "Podcast2124_playlist.json");
        serviceIntent.putExtra(
                "com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist()
    {
        // Start a save
        Intent serviceIntent = new Intent(
                "com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.SAVE", null, this,
                Podcast2124_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
                "Podcast2124_playlist.json");
        // Hand the current playlist to the manager
        Podcast2124_PlaylistManager.setCurrentPlaylist(playlist);

        // The slot is filled before the service starts, because the intent itself carries only the
        // file name.
        startService(serviceIntent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index)
    {
        // A color of -1 is ignored, so the previous swatch stays.
        if (color != -1)
        {
            this.toolbarSwatch = color;
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code and no
     * flags, so that a later sender can start playback of this list at index.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context, Playlist playlist, int index, String contentText, int requestCode)
    {
        Intent serviceIntent = buildPlayIntent(context, playlist, index, contentText);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String contentText)
    {
        // Intent to start/restart playing the podcast
        Intent serviceIntent;
        // Besides the track index and player type 2, the intent carries the playlist id, the
        // manager prefix and an optional title. It also carries a PendingIntent for the manager's
        // load intent of the playlist file, created with its own fresh request code.
        serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY",
                null, context, AudioService.class);
        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", index);
        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast2124_PlaylistManager.getPrefix());
        if ((contentText != null) && !contentText.isEmpty())
        {
            serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TITLE", contentText);
        }
        Intent playlistIntent = Podcast2124_PlaylistManager.newLoadIntent(
                context, "Podcast2124_playlist.json");
        PendingIntent playlistLoadIntent =
                PendingIntent.getService(
                        context, IdGenerator.nextId(), playlistIntent, 0);
        serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return serviceIntent;
    }

    /**
     * Builds "title (details) uri" and wraps it in the listening_to string. The details are album,
     * artist and the parsed date as an abbreviated date, in that order and separated by commas,
     * skipping empty ones. Example: title "T", artist "R", no album or date, URI "U" give "T (R)
     * U". Without a title the URI alone is used, and a null item yields the wrapper around an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            nowPlayingText = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.date;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasAlbum || hasArtist || hasYear)
            {
                // Add some more info about the song
                nowPlayingText += " (";
                if (hasAlbum)
                {
                    nowPlayingText += album;
                    if (hasArtist)
                    {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        nowPlayingText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                }
                else
                {
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            nowPlayingText += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                }
                nowPlayingText += ")";
            }

            if (nowPlayingText.length() > 0)
            {
                nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
        {
            nowPlayingText = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs off the UI thread and checks each playlist item against the cache. Download flags are
     * corrected to match the files present, queued downloads resume while external storage is
     * mounted, and play statuses are set from the service. It returns true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        // Do the long-running work in here
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // A local copy is used, because onStop may clear the field while this loop runs.
            AudioCacheService audioCacheService = Podcast2124.this.audioCacheService;
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                boolean hasStorage = StorageUtils.isStorageReadable();
                boolean isWiFi = StorageUtils.isExternalStorageAvailable();
                if (audioService != null)
                {
                    boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no item
                    // matches as current.
                    AudioItem currentItem = matchingPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each item and stops at the first positive
                    // check, so onStop can end it early.
                    int maxIndex = playlist.size();
                    for (int i = 0; (i < maxIndex); i++)
                    {
                        if (!isCancelled())
                        {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null)
                            {
                                String fromURI = audioItem.uri;
                                boolean isCurrentItem = audioItem.isSameAs(currentItem);
                                if (audioCacheService.contains(fromURI))
                                {
                                    CacheItem cacheItem = audioCacheService.getItem(fromURI);
                                    // An item flagged as downloaded whose file is missing is
                                    // flagged as not downloaded. When storage is not readable, the
                                    // file counts as missing too.
                                    if (cacheItem.downloaded)
                                    {
                                        // Check that file exists
                                        boolean exists = false;
                                        if (hasStorage)
                                        {
                                            if ((audioCacheService != null) && (cacheItem != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (!exists)
                                        {
                                            // File is gone, mark the item as not downloaded
                                            audioCacheService.setFlag(fromURI, false);
                                            changed = true;
                                        }
                                    }
                                    else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        // Check that file exists
                                        boolean exists = false;
                                        if (hasStorage)
                                        {
                                            if ((audioCacheService != null) && (cacheItem != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (exists)
                                        {
                                            // Mark the item as downloaded
                                            audioCacheService.setFlag(fromURI, true);
                                        }
                                        else
                                        {
                                            // File was not found, clear the status
                                            audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }

                                    CacheItem.CacheStatus status = cacheItem.status;
                                    // Queued downloads resume only while external storage is
                                    // mounted (isWiFi holds that, not the network type). Live
                                    // streams and non-remote items are never downloaded.
                                    if (isWiFi && (status == CacheItem.CacheStatus.QUEUED))
                                    {
                                        // Resume the queued download
                                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                                        {
                                            audioCacheService.download(audioItem.uri, false);
                                        }
                                    }
                                    else
                                    {
                                        // A PLAYING or STREAMING status left on an item other than
                                        // the service's current one is set to STOPPED.
                                        if ((status == CacheItem.CacheStatus.PLAYING) ||
                                                (status == CacheItem.CacheStatus.STREAMING))
                                        {
                                            if (!matchingPlaylist || !isCurrentItem)
                                            {
                                                // Still playing non-current item, stop it
                                                audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    }
                                }

                                // The service's current item then gets STREAMING or PLAYING while
                                // playing, or PAUSED while paused. This also runs for items the
                                // cache does not contain yet.
                                if (matchingPlaylist && isCurrentItem)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        if (audioService.isStreaming())
                                        {
                                            // Streaming track
                                            audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.STREAMING);
                                        }
                                        else
                                        {
                                            // Playing cached track
                                            audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run, and play statuses stay as they
                    // are.
                    int maxIndex = playlist.size();
                    for (int i = 0; (i < maxIndex); i++)
                    {
                        if (!isCancelled())
                        {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null)
                            {
                                String fromURI = audioItem.uri;
                                if (audioCacheService.contains(fromURI))
                                {
                                    CacheItem cacheItem = audioCacheService.getItem(fromURI);
                                    if (cacheItem.downloaded)
                                    {
                                        // Check that file exists
                                        boolean exists = false;
                                        if (hasStorage)
                                        {
                                            if ((audioCacheService != null) && (cacheItem != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (!exists)
                                        {
                                            // File is gone, mark the item as not downloaded
                                            audioCacheService.setFlag(fromURI, false);
                                            changed = true;
                                        }
                                    }
                                    // Make sure existing cached item is indicated as downloaded
                                    else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        // Check that file exists
                                        boolean exists = false;
                                        if (hasStorage)
                                        {
                                            if ((audioCacheService != null) && (cacheItem != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (exists)
                                        {
                                            // Mark the item as downloaded
                                            audioCacheService.setFlag(fromURI, true);
                                        }
                                        else
                                        {
                                            // File was not found, clear the status
                                            audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Nothing needs undoing here; AsyncTask skips onPostExecute for a cancelled task.
         */
        @Override
        protected void onCancelled()
        {
        }

        // Runs on the UI thread after doInBackground
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list redraws only when this run changed something and was not cancelled.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Called when the user is about to leave the activity. */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the types used by setRingtoneAfterPermission. The sound is
        // set for the stored pendingTrackIndex only when the first result is a grant. The pending
        // fields are cleared afterwards for every code, granted or not.
        switch (requestCode)
        {
            case 1: // Ringtone
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a list that isSameAs this one, whether it is playing,
        // paused or stopped. It is false without a service or a playlist.
        boolean enabled = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    // Same list selected
                    enabled = true;
                }
            }
        }

        return enabled;
    }

    private boolean hasNoPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True only for a device that reports PHONE_TYPE_NONE; a missing TelephonyManager gives
        // false.
        return ((telephonyManager != null) &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for the ringtone type only, a phone radio. Each failure shows its own toast.
        // On success, the item, the playlist folder and the type go to SetRingtoneService, whose
        // result broadcasts reach SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    // Check if stream
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Trying to set a ringtone on a device without phone radio
                    else if (hasNoPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int res = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is read from the preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is bound with the START action unless a connection is live or a
        // bind is already pending. playbackBound is set before binding so that onStop pairs it
        // with an unbind.
        if (!playbackConnecting) {
            if (!playbackBound) {
                playbackBound = true;
                Intent updateIntent = new Intent(
                        "com.SoldeDex.andapps18.audio.action.START", null, this, AudioService.class);
                updateIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE",
                        2);
                bindService(updateIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is started before binding, so it keeps running after onStop unbinds,
        // and BIND_IMPORTANT raises its priority while bound. If the service is already bound, the
        // shared cache file is selected again and this activity's file merged again.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent updateIntent = new Intent(
                    "com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(updateIntent);
            bindService(updateIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast2124_cache.dat");
        }

        // Each receiver is registered only while its field is null, with CATEGORY_DEFAULT added to
        // its filter, and onStop undoes this.
        if (audioCacheReceiver == null) {
            {
                IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
                filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                audioCacheReceiver = new AudioCacheServiceReceiver();
                if (audioCacheReceiver != null) {
                    localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
                }
            }
        }

        if (audioServiceReceiver == null) {
            {
                IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
                filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
                filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
                filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater factory;

        switch (id)
        {
            case dialogID_TrackInfo:
                factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog can fill it on every
                // show. OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as open.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        // Specify a listener for when the user dismisses the dialog box
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        // Specify a listener for when the user dismisses the dialog
                        // with BACK or touching outside the dialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case dialogID_GettingTrackInfo:
                // The progress dialog is indeterminate. Cancelling it with back or a tap outside
                // cancels the running fetch and removes the dialog, so it is built again next
                // time.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // This cancel listener will be called only if the dialog is dismissed with
                // BACK or touching off the dialog, and not if OK or CANCEL buttons are used.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(dialogID_GettingTrackInfo);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case dialogID_TrackInfo:
                // The rows are filled only while showingTrackInfo is set. Each section, artist,
                // album, date, stream info and description, shows its heading, divider and text
                // when its value is non-empty and hides all three otherwise.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // Update track title
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null)
                        {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                title.setText(trackInfoTitle);
                            }
                            else
                            {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Update track artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null)
                            {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null)
                            {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        // Update track album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null)
                            {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null)
                            {
                                album.setVisibility(View.GONE);
                            }
                        }

                        // Update track date
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null)
                            {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null)
                            {
                                year.setVisibility(View.GONE);
                            }
                        }

                        // Update stream info
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null)
                            {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null)
                            {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        // Update track description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null)
                            {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so that it runs after the new
                                    // description has been laid out.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null)
                            {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case dialogID_GettingTrackInfo:
                // Preparing the progress dialog starts the fetch for pendingTrackInfoItem, so each
                // show of that dialog starts one fetch.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    String uri = audioItem.uri;

                    // A live stream's metadata is fetched only when its URI passes hasNewBadHtml;
                    // otherwise the info dialog opens at once with empty stream info.
                    if (audioItem.trackType.isLiveStream())
                    {
                        if (hasNewBadHtml(uri))
                        {
                            // Get track info from the stream's metadata
                            pendingTrackInfoItem = audioItem;
                            Podcast2124MetadataListener listener = new Podcast2124MetadataListener(Podcast2124.this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // Don't retry; show the item without stream info
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        Podcast2124TrackInfoCallback listener = new Podcast2124TrackInfoCallback(Podcast2124.this, audioItem);
                        if (audioItem.isAsset())
                        {
                            // Get track info from the asset file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                // For an asset, the playlist folder is prefixed when it is set.
                                // For example, folder "audio" and URI "ep1.mp3" open
                                // "audio/ep1.mp3".
                                String assetFilePath = uri;
                                if ((playlist.folder != null) && !"".equals(playlist.folder))
                                {
                                    assetFilePath = playlist.folder + "/" + uri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
                                assetInfoTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    // A missing asset still ends in an info dialog with the
                                    // item's own title and description, so the progress dialog is
                                    // not left open.
                                    handler.post(new Podcast2124ShowTrackInfoTask(Podcast2124.this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Get track info from remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(uri);
                        }
                    }
                }
                else
                {
                    // Show something to prevent hanging
                    if (handler != null)
                    {
                        handler.post(new Podcast2124TrackInfoErrorTask(Podcast2124.this));
                    }
                }
                break;
        }
    }

    /** Shows the specified information in the track info dialog. */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        // Hide the progress dialog since info now found or incomplete anyway
        trackInfoTask = null;
        // The fetch state is cleared at once, while the dialog work is posted to handler so that
        // callers on background threads reach the UI thread. The posted work removes the progress
        // dialog, fills the fields and shows the info dialog.
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(dialogID_GettingTrackInfo);

                    String shoutcast = "";
                    // Stream details appear only when info is not the ShoutcastInfo.empty()
                    // instance, compared by reference. The title then gains the stream's song
                    // title after two line separators. The stream text lists online or offline,
                    // current and unique listeners, peak, maximum and bitrate, one per line, and
                    // any status other than 0 counts as online.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String crlf = System.getProperty("line.separator");

                        String trackTitle = info.getSongTitle();
                        if (trackTitle.length() > 0)
                        {
                            // Append the stream's song title
                            trackInfoTitle = audioItem.title + crlf + crlf + trackTitle;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcast += getString((info.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied so that onPrepareDialog hides those rows.
                    // The description comes from the item, and the dialog opens scrolled to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(dialogID_TrackInfo);
                }
            });
        }
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfoViews()
    {
        // Clears the fetch task and the pending item as showTrackInfo does, but without opening
        // the dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void refreshTrackInfoViews()
    {
        // New info opens the description at the top on the next prepare.
        trackInfoScrollY = 0;
    }
}
