/*
 * Shows a podcast episode list in a RecyclerView and drives its playback through a bound
 * AudioService and a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it. In the second case
 * the result arrives as a local broadcast that PlaylistManagerReceiver attaches to the service and
 * the adapter. onStart binds both services and registers four local-broadcast receivers, and
 * onStop saves state, cancels the cache refresh task, unbinds and unregisters, so most paths check
 * the service fields for null first. Context-menu and options actions become audio-service
 * intents, cache downloads, share intents, a permission chain for setting sounds, or a track info
 * dialog filled by background tasks.
 */
package com.SoldeDex.andapps18;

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

/**
 * The adapter is built with this activity as its episode click and context listeners, and the
 * activity is also the click listener for the player buttons. The shared state these callbacks
 * read is the playlist, the two service references, and the bound and requested flags. All of it
 * is set and cleared by the service connections and by onStart and onStop.
 */
public class Podcast_1585200415_c60c27114d extends AndromoActivity
    implements View.OnClickListener,
               EpisodeAdapter.EpisodeClickListener,
               EpisodeAdapter.EpisodeContextListener
{
    /**
     * The {@link android.support.v7.widget.RecyclerView} displaying the list.
     */
    protected RecyclerView recyclerView;

    /**
     * A {@link android.support.v7.widget.LinearLayoutManager} for organizing items in a list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Resource identifier used to build the default share text.
     */
    int themeColor = -1;

    /**
     * Request code of a pending permission request.
     */
    private int permissionRequestCode = -1;

    /**
     * Track index of a pending permission request.
     */
    private int permissionTrackIndex = -1;

    /**
     * Player type requested.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Prototype toast object.
     */
    private Toast toast = null;

    /**
     * Intent flag mask.
     */
    private int pendingFlags = -536870913;

    /**
     * Intent flag mask.
     */
    private int pendingMask = -536870913;

    /**
     * The toolbar color.
     */
    private int toolbarColor;

    /**
     * Last status text set.
     */
    private String statusText;

    /**
     * The playlist of audio items to be played.
     */
    private Playlist playlist;

    /**
     * Cache status source; cleared when the cache service disconnects.
     */
    private AudioSource playbackListener;

    /**
     * Flag indicating whether the background audio service is bound.
     */
    private boolean audioServiceBound = false;

    /**
     * Flag indicating whether audio service binding has been requested.
     */
    private boolean audioBindRequested = false;

    /**
     * The background audio service.
     */
    private AudioService audioService;

    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Flag indicating whether the background audio cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Flag indicating whether audio cache service binding has been requested.
     */
    private boolean cacheBindRequested;

    /**
     * The background audio cache service.
     */
    private AudioCacheService cacheService;

    /**
     * Receiver for audio cache service broadcasts.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receiver for set ringtone service broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for playlist manager service broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flag indicating whether setting a track as ringtone is offered.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Flag indicating whether setting a track as notification sound is offered.
     */
    private boolean notificationAllowed = false;

    /**
     * Flag indicating whether setting a track as alarm sound is offered.
     */
    private boolean alarmAllowed = false;

    /**
     * Flag indicating whether sharing is offered in the context menu.
     */
    private boolean shareEnabled = false;

    /**
     * Flag indicating whether the share action is shown in the options menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flag indicating whether we should display extra options to download on long-click.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Flag indicating whether the current-time view is currently displayed.
     * This is used to blink the view.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting work to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Task to refresh status of cached items.
     */
    private CacheRefreshTask cacheTask;

    /**
     * The view in the track information dialog.
     */
    private View trackInfoView;

    /**
     * Scroll position for the description text.
     * Needs to be preserved across rotations because the view changes.
     */
    int trackInfoScrollY;

    /**
     * Title for the track info dialog.
     */
    String trackInfoTitle;

    /**
     * Album for the track info dialog.
     */
    String trackInfoAlbum;

    /**
     * Artist for the track info dialog.
     */
    String trackInfoArtist;

    /**
     * Year for the track info dialog.
     */
    String trackInfoYear;

    /**
     * Shoutcast info for the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * Description for the track info dialog.
     */
    String trackInfoDescription;

    /**
     * Audio item for which we're getting track info.
     * Needs to be preserved across rotations.
     */
    AudioItem pendingTrackInfo;

    /**
     * Track info task. Cancelled if the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;

    /**
     * The last bad HTML string that caused an error.
     */
    volatile String lastBadHtml;

    /**
     * Flag indicating whether we're playing back a playlist that can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Flag indicating a pending start.
     */
    private boolean pendingStart;

    /**
     * Rotation of the display when the activity was created.
     */
    private int initialRotation = -1;

    /**
     * Helper for checking whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker activityHelper;
    static {
        // One shared ParentChecker is created when the class loads. isParentReachable queries it
        // with the "material" key each time instead of building a checker per call.
        activityHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Auto-play this track when possible.
     */
    private int autoPlayTrack = -1;

    /**
     * Flag indicating that the configuration is being retained.
     */
    private boolean configRetained;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshItem;

    /**
     * Flag indicating that the Refresh item is wanted but the Action is not ready.
     */
    private boolean progressWaiting;

    /**
     * Flag indicating whether we really need to have a Refresh item.
     */
    private boolean needRefresh;

    /**
     * Flag indicating whether the track information dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The seek bar showing progress.
     */
    private SeekBar seekBar;

    /**
     * The current-time text view.
     */
    private TextView currentTimeView;

    /**
     * The track title view.
     */
    private TextView trackTitleView;

    /**
     * Audio service connection. Attaches the playlist to the service when the OS creates the
     * service connection, and starts playback if pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Unwraps the ServiceBinder's reference to reach the AudioService instance. When the
        // service already holds a non-empty list that isSameAs ours, the activity adopts the
        // service's Playlist object so both sides read the same current index and state. When the
        // service has no list or an empty one, ours is pushed to it. A pending auto-play is
        // started once here if the playlist already exists; otherwise refreshAdapter starts it
        // after the playlist arrives.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            /** Bind to the service. */
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();

            // The flag is set before any playback below, because playTrack binds again whenever
            // audioServiceBound is false.
            audioServiceBound = true;

            /** If there is now an audio service object, process pending actions. */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service list of size 0 counts as no list, so ours is installed. When the
                // service holds a non-empty list that is not the same as ours, neither branch runs
                // and the service keeps playing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    /** Use the service's playlist if the lists match. */
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity field and the service point at one Playlist
                        // object, so index changes made through either are seen by both.
                        playlist = servicePlaylist;

                        // Uses the same player type value that every play intent in this class
                        // sends as its PLAYER_TYPE extra, and tells the service to play from the
                        // cache.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        /** Attach the playlist to the adapter. */
                        EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    /** Initialize the service with the current playlist. */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // The refresh is restarted now because the task only marks the current item as
                // playing, streaming or paused when audioService is set.
                startCacheRefresh();
                // autoPlayTrack takes priority over pendingStart. For example, an intent with
                // AutoPlayTrack 3 plays index 3 and then resets both values, so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStart = false;
                } else if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }

            /** Update the visibility of the goto menu item. */
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared and the audioService reference stays. The next playTrack
            // therefore sees audioServiceBound false and binds again.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the background audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared "audio_cache.dat" name goes to setItem and this activity's own cache file
        // name goes to mergeAndDelete. onStart repeats the same two calls when the service is
        // already bound.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            /** Bind to the service. */
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            /** Load the cache files. */
            cacheService.setItem("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1585200415_c60c27114d_cache.dat");

            // Cache use is switched on only when the service is playing this activity's list,
            // which is the same test as isPlayingThisPlaylist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            /** Attach the cache to the adapter. */
            EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapt != null) {
                // Once the adapter has the cache service, list rows can show each item's cache
                // status.
                adapt.setAudioSource(cacheService);
            }
            // The refresh task returns immediately without a cache service, so it is started again
            // now that one exists.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter's audio source is cleared as well, so rows stop reading from a service
            // that has gone away.
            playbackListener = null;
            EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setAudioSource(null);
            }
        }
    };

    /**
     * Toggles the visibility of the current-time view on each blink.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each run shows the state stored by the previous run and then flips it. Starting from
        // false, the first run hides the view, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called via handler after an interval to update the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself on the seek bar every 1000 ms only while the service reports
        // isPlaying, so the chain ends by itself on pause or stop. A position of -1 is passed to
        // the seek bar unchanged, and the time text shows "0:00" instead of a formatted time.
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Generate a {@code PendingIntent} that can be used to play a given track.
     *
     * @param context the application context.
     * @param list the list in which the item was found.
     * @param index the index of the item in the list.
     * @param name the name of the item to play.
     * @param reqCode the request code to use.
     *
     * @return a suitable {@code PendingIntent}.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist list, int index, String name, int reqCode) {
        // PendingIntents are matched by their Intent without extras, so callers pass a fresh
        // request code from IdGenerator.nextId() so that each download keeps its own track index
        // and title extras.
        Intent si = createPlayIntent(context, list, index, name);
        return PendingIntent.getService(context, reqCode, si, 0);
    }

    /**
     * Create an Intent to play a track.
     *
     * @param context the application context.
     * @param list the list in which the item is found.
     * @param index the index of the item.
     * @param name the item name.
     *
     * @return the Intent to play the track.
     */
    private static Intent createPlayIntent(Context context, Playlist list, int index, String name) {
        // The PLAY intent targets AudioService with the track index and the fixed player type. It
        // adds the playlist id only when a list is given and the title only when it is non-empty.
        // It also carries the playlist manager's action prefix and a nested PendingIntent that
        // starts a load of this activity's playlist file.
        Intent result = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", index);
        result.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        if (list != null) {
            result.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", list.id);
        }
        result.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1585200415_c60c27114d_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            result.putExtra("com.SoldeDex.andapps18.extra.TITLE", name);
        }
        Intent partialLoadIntent = Podcast_1585200415_c60c27114d_PlaylistManager.createLoadIntent(context, "Podcast_1585200415_c60c27114d_playlist.json");
        // This PendingIntent gets its own unique request code so it is not merged with load
        // intents created for other tracks.
        PendingIntent loadPlaylistIntent = PendingIntent.getService(context, IdGenerator.nextId(), partialLoadIntent, 0);
        result.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
        return result;
    }

    /**
     * Describe a track.
     *
     * @param item the audio item to describe.
     *
     * @return the description.
     */
    private String describeTrack(AudioItem item) {
        // With no item or no title, the result is just the URI, or an empty title when the URI is
        // missing too. Otherwise the title gets a bracketed detail list followed by a space and
        // the URI, and the whole text is wrapped in the listening_to string. For example, title
        // "Ep 1", artist "Ann", no album, date "2019" gives "Ep 1 (Ann, <date>) <uri>".
        String title = "";
        if (item == null ||
            item.title == null ||
                item.title.length() <= 0) {
            if (item != null &&
                item.uri != null &&
                    item.uri.length() > 0)
            {
                title = item.uri;
            }
        } else {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            // The bracketed part is added only when at least one of album, artist or date is
            // non-empty, so a bare title has no empty "()" after it.
            boolean hasDetails = (album != null && album.length() > 0) ||
                             (artist != null && artist.length() > 0) ||
                             (year != null && year.length() > 0);
            if (hasDetails) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear in the order album, artist, date, separated by ", ". The date is
                // parsed by DateParser and formatted by DateUtils using the fixed flag value this
                // method passes in every branch.
                String titleWithDetails = title + " (";
                if (hasAlbum) {
                    titleWithDetails = titleWithDetails + album;
                    if (hasArtist) titleWithDetails = titleWithDetails + ", " + artist;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(Podcast_1585200415_c60c27114d.this, date.getTime(), 524304);
                    }
                } else if (hasArtist) {
                    titleWithDetails = titleWithDetails + artist;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(Podcast_1585200415_c60c27114d.this, date.getTime(), 524304);
                    }
                } else if (hasYear) {
                   Date date = DateParser.parse(year);
                   titleWithDetails = titleWithDetails + DateUtils.formatDateTime(Podcast_1585200415_c60c27114d.this, date.getTime(), 524304);
                }
                titleWithDetails = titleWithDetails + ")";
                title = titleWithDetails;
            }
            if (title.length() > 0) {
                title = title + " ";
            }
            title = title + item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Save a newly-selected track as an item of the selected type,
     * asking for the {@code WRITE_EXTERNAL_STORAGE} permission first if needed.
     *
     * @param permission the request code obeying permission semantics.
     * @param trackIndex the index of the selected track in the playlist.
     */
    private void saveWithPermission(int permission, int trackIndex) {
        // The code and index are stored first because the rationale dialog and
        // onRequestPermissionsResult run later and read them back from the fields. The request
        // code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. When storage
        // permission is already granted, the sound is set at once and both fields are reset to -1.
        this.permissionRequestCode = permission;
        this.permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                /** Show an explanation to the user asynchronously, then request the permission. */
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can pick the sound type from
                                // it.
                                ActivityCompat.requestPermissions(Podcast_1585200415_c60c27114d.this,
                                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button, and dismissing the dialog all drop the
                                // pending request, so a stale index cannot be used later.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                /** No explanation needed, we can request the permission. */
                ActivityCompat.requestPermissions(this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  permission);
            }
        } else {
            /** Permission has already been granted. */
            switch (permission) {
                // Maps the request code onto the RingtoneManager type. Any other code sets
                // nothing, but the pending fields are still cleared below.
                case 1:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Tell the playlist manager to load the default playlist.
     *
     * @param maxAge the maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The maximum age is given in milliseconds. onCreate passes 86400000 (one day), or 0 when
        // dialog state is being restored, and onRestart passes one day. The activity learns the
        // outcome through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts handled in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.LOAD", null, this, Podcast_1585200415_c60c27114d_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200415_c60c27114d_playlist.json");
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show track info for an item once it is available.
     *
     * @param pendingItem the item for which we're showing info.
     * @param extra the stream info to show.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo extra) {
        // The task and pending item are cleared at once, but the dialog work is posted to the
        // handler. That handler was created on the thread that built the activity, so callbacks
        // from background tasks can call this method. The posted code removes the progress dialog
        // (3) and then shows the info dialog (2).
        this.infoTask = null;
        this.pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String extraInfo;
                    // Detailed stream lines are built only when info exists and is not the shared
                    // empty() object. For example, a non-empty song title "X" for item "Show"
                    // gives the title "Show", two line separators, then "X".
                    if (extra != null && extra != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (extra.getSongTitle().length() > 0) ? pendingItem.title + newLine + newLine + extra.getSongTitle() : pendingItem.title;
                        // A status of 0 selects the offline string and any other value selects
                        // online. The listener counts and the bitrate follow, each on its own
                        // line.
                        extraInfo = getString((extra.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners, extra.currentListeners, extra.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, extra.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, extra.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, extra.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        extraInfo = "";
                    }
                    trackInfoShoutcast = extraInfo;
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those rows. The scroll position is reset so the description opens at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Set the repeat mode.
     *
     * @param mode the desired repeat mode.
     * @param message a message to display in a toast, or {@code null} if no message should be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and to the local playlist, and it is also written
        // under REPEAT_MODE. getStoredRepeatMode reads it from there, and the playlist receiver
        // reapplies it to every newly loaded or expanded list. One Toast object is created lazily
        // and reused, so a rapid series of changes replaces the shown text instead of queuing
        // several toasts.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Show a dialog asking for a permission.
     *
     * @param message the permission message to show.
     * @param clickHandler the listener to use for both positive and negative clicks.
     * @param cancelHandler the listener to use for canceling the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // The same click listener handles both buttons and switches on the `which` value. The
        // cancel listener covers back presses and taps outside the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message);
        android.support.v7.app.AlertDialog dlg = builder.setPositiveButton(android.R.string.ok, clickHandler)
                                              .setNegativeButton(android.R.string.cancel, clickHandler)
                                              .setOnCancelListener(cancelHandler)
                                              .create();
        dlg.show();
    }

    /**
     * Check whether the cached file with the given name exists.
     *
     * @param cache the cache service the caller read.
     * @param fileName the cache file name.
     *
     * @return {@code true} if the file exists.
     */
    private boolean isCachedFilePresent(AudioCacheService cache, String fileName) {
        // This is false when the given cache service is null or the name is null or empty, so
        // CacheRefreshTask treats such entries as missing files.
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Called with a URL. Tells whether it differs from the last bad Html value.
     */
    private boolean hasNewHtml(String html) {
        // Example: with lastBadHtml null, any non-null URL gives true. If the URL equals the last
        // bad value, it gives false, and onPrepareDialog then shows the stream entry with empty
        // info instead of fetching metadata again.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo() {
        // Clears the same two fields as the start of showTrackInfo, without posting a dialog.
        this.infoTask = null;
        this.pendingTrackInfo = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void updateTrackInfo() {
        // Resets the saved description scroll offset so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Ask the user for permission to modify settings.
     *
     * @param permission the type of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex the index of the track to use.
     */
    private void requestSettingsPermission(int permission, int trackIndex) {
        // Used when canWriteSettings is false. The positive button opens the system write-settings
        // screen for this package with request code 50. When the user returns, onActivityResult
        // uses the stored code and index to continue with saveWithPermission. Setting a sound
        // therefore goes through settings permission, then storage permission, then
        // setTrackAsSound.
        this.permissionRequestCode = permission;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hand a newly loaded or expanded playlist to the audio service,
     * keeping the current track if the service plays a matching list.
     *
     * @param list the new playlist.
     */
    private void attachPlaylistToService(Playlist list) {
        // With no service or no list, nothing happens. When the service's list is the exact object
        // this activity already holds, the index work is skipped. When it is a different list that
        // is not the same as the new one, the method returns and leaves the service alone.
        // Otherwise the current index is kept if the service's item at that index matches its
        // current item, or it is looked up in the new list by item and then by URI. For example,
        // index -1 with the current item found at position 6 makes 6 current.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so menus and rows reading
                // playlist.playerState match what is playing.
                list.playerState = audioService.getState();
            }
            // The service receives the new list even when it had no list before.
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    /**
     * Set an optional status line value.
     *
     * @param text the text to set.
     */
    private void setStatusText(String text) {
        // The text is stored for onSaveInstanceState. The title view is looked up lazily because
        // playTrack and onStop clear the cached reference.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Start playing the given track of the playlist.
     *
     * @param position the position of the desired audio item in the list.
     */
    private void playTrack(int position) {
        // The playlist index is updated first, even if nothing is then played. Playback needs both
        // an adapter item and a bound service. The intent carries the track index and, when the
        // cache service has a saved position of 0 or more for the URI, a SEEK_TO extra. For
        // example, a saved position of 90000 resumes at 90000 ms.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapt != null) {
            item = (AudioItem) adapt.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                /** Resume from the saved position, if any. */
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the service was never bound, the same intent is used to bind it.
            // onServiceConnected then attaches the playlist.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set a recently-selected track as the current sound of the specified type.
     *
     * @param trackIndex the index of the selected track in the playlist.
     * @param type one of {@code TYPE_RINGTONE}, {@code TYPE_NOTIFICATION} or {@code TYPE_ALARM}.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // present, and not a live stream. Each failure shows its own long toast. When all pass,
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
        // and the ringtone receiver is registered for its result broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                             .show();
                    } else {
                        if (!isNotCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                 .show();
                        } else {
                            Intent srs = new Intent(this, SetRingtoneService.class);
                            srs.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
                            srs.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            srs.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(srs);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            /** No external storage is mounted, so we can't set a sound. */
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Get the sound type as a string resource.
     *
     * @param type the sound type.
     *
     * @return the corresponding sound type string.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by this class are accepted. Any other value
        // throws IllegalArgumentException, so new sound types need a case here.
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:         res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:     res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:            res = R.string.alarm_sound; break;
            default:                                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Get the name of the event to use for event reporting.
     *
     * @return the event name.
     */
    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Tell the playlist manager to expand the default playlist.
     */
    private void expandPlaylist() {
        // An empty expander with the same id, type, modes and detail activity as the direct build
        // in onCreate is stored as the manager's last playlist. Then the manager is given the four
        // track resource arrays and the playlist file name, and is asked to save after expanding.
        // The application context is used for the intent.
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585200415_c60c27114d_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.id = "Podcast_1585200415_c60c27114d/podcast_playlist_9";
        exp.type = Playlist.PlaylistType.MANUAL;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d_Episode";
        Podcast_1585200415_c60c27114d_PlaylistManager.setLastPlaylist(exp.build());
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585200415_c60c27114d_track_files);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585200415_c60c27114d_track_titles);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585200415_c60c27114d_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585200415_c60c27114d_track_types);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200415_c60c27114d_playlist.json");
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress indicator is stopped by stopProgress when PLAYLIST_EXPANDED arrives, or by
        // an ERROR broadcast whose status is ERROR_EXPANDING.
        startProgress();
    }

    /**
     * Attach or reattach the adapter to the list view and start pending playback.
     */
    private void refreshAdapter() {
        // The adapter is created once, with this activity as all three listeners and with the row
        // layout. Later calls only swap its playlist and, when one is bound, its cache service.
        // Scroll position is restored on every call, including a playlist swap after refresh.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1585200415_c60c27114d));
        } else {
            EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setPlaylist(playlist);
                if (cacheService != null) {
                    adapt.setAudioSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) return;
        // Playback starts only if the service is stopped, or paused on a different list, so coming
        // back while this list is paused does not restart it. autoPlayTrack is cleared even when
        // nothing was played. pendingStart is cleared only when one of the two branches ran.
        if (autoPlayTrack >= 0) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingStart) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingStart = false;
    }

    /**
     * Get the shuffle mode to use for the playlist.
     *
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restore the saved scroll position into the list view.
     */
    private void restoreScrollPosition() {
        // Reads "listIndex" from the activity's private preferences, where saveScrollPosition
        // writes it. The default is 0, the top of the list.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Set the text of the current-time view.
     *
     * @param text the text to show.
     */
    private void setCurrentTimeText(String text) {
        // The view is found lazily and cached until onStop or playTrack clears the related view
        // fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Save the current scroll position and player state.
     */
    private void saveScrollPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that case is saved as 0. The player state name and current
        // index are saved in the same commit.
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) scrollPos = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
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
     * Tell whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Used by the previous and next buttons and by AudioServiceReceiver to decide whether
        // service events and commands concern this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Get the repeat mode stored by setRepeatMode, or OFF if none is stored.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // Example: a stored "ONE_TRACK" gives ONE_TRACK and a missing value gives OFF. A stored
        // name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", 0);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Determine whether the app can write settings.
     *
     * @return {@code true} if the device allows applications to modify settings, {@code false}
     *         if not.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Before that, writing settings needs no
        // runtime grant, so the result is true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Start a task refreshing the status of cached items.
     */
    private void startCacheRefresh() {
        // Each call cancels the previous task and starts a fresh one. Only the latest one is kept
        // in cacheTask, which is the one onStop cancels.
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker thread, and the loops in doInBackground stop
            // at the next isCancelled check.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Evaluates whether we have a cell phone.
     */
    private boolean isNotCellPhone() {
        TelephonyManager telManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null ||
               telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Test whether external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // Only the read-write MEDIA_MOUNTED state counts. A read-only mount fails, so
        // setTrackAsSound shows the no-storage toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start showing the progress indicator, or remember to do so once the menu item exists.
     */
    private void startProgress() {
        // Before onCreateOptionsMenu has found the refresh item, the request is only remembered.
        // onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across rotation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWaiting = false;
        } else {
            progressWaiting = true;
        }
    }

    /**
     * Stop the progress indicator if it's in progress.
     */
    private void stopProgress() {
        // The waiting flag is cleared even without a menu item, so a later menu creation does not
        // show progress again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWaiting = false;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist to save is handed over through
        // setLastPlaylist before the service is started.
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.SAVE", null, this, Podcast_1585200415_c60c27114d_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200415_c60c27114d_playlist.json");
        Podcast_1585200415_c60c27114d_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called with a newly-selected item.
     */
    @Override
    public final void onEpisodeClick(int index)
    {
        // Negative indices such as RecyclerView's -1 for no position are ignored. The playlist is
        // published through setLastPlaylist before the episode activity is launched. The launch
        // runs through AdLoader.showInterstitial with an ActivityLauncher, and CLEAR_TOP reuses an
        // episode activity already on the stack.
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast_1585200415_c60c27114d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1585200415_c60c27114d_PlaylistManager.setLastPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /** Build context menu for the list view. */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id is the list position, and
        // onContextItemSelected decodes both. For example, a remote, not-downloaded item with
        // status NONE that is not current and has no saved progress gets download-and-play (11),
        // download (12) and stream (14), then share when enabled, then track info (6). Without a
        // cache service only share and track info are added.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                !cacheService.isDownloaded(item.uri)) {
                if (showDownloadOptions) {
                    boolean needsDownload = false;
                    if (cacheService != null) {
                        Playlist.class.getClass();
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is left out while the item is
                        // streaming.
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(item.uri);
                        if (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING)
                        {
                            needsDownload = true;
                        }
                    }
                    if (needsDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean cancelDownloadEnabled =
                    cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownloadEnabled) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean needsStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(item.uri);
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheStatus.PLAYING)
                    {
                        needsStream = true;
                    }
                }
                if (needsStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // An item counts as the shown track only when the service plays this list and the
                // position is its current index. Pause, stop and rewind for it follow the live
                // service state.
                boolean showingTrack =
                    (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                if (showingTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (showingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or already downloaded items, the state comes from playlist.playerState
                // instead of the service. Play is offered unless this is the current track and it
                // is Playing. Pause appears for Playing or Preparing, stop for any state but
                // Stopped, and delete only for downloaded files.
                boolean showingTrack =
                    (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                AudioService.PlayerState curState = playlist.playerState;
                if (!showingTrack || curState != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (showingTrack) {
                    if (curState == AudioService.PlayerState.Playing || curState == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (curState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is gated by shareEnabled. Track info (group 6) is added for every valid position.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title used for analytics, which is the same string shown in the
        // toolbar.
        return getString(R.string.Podcast_1585200415_c60c27114d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Supplies the fixed type string "Podcast" for analytics.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false means the base class does not apply its custom window color here.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent class names comes from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Returning false marks this as the list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker created in the static initializer, with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Returning true tells the base class this screen uses a toolbar.
        return true;
    }

    /**
     * Receive the result of the write settings request.
     *
     * @param requestCode the request code used to start the activity.
     * @param resultCode the result code from the activity.
     * @param intent the result data intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 matches requestSettingsPermission. When permission was granted and both pending
        // values are set, the chain continues with the storage permission step. Otherwise the
        // pending request is dropped. Every result, including code 50, is still passed to super.
        if (requestCode == 50) {
            /** We've been asking about write settings permission. */
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    permissionTrackIndex != -1)
                {
                    saveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                /** Just forget the permission request. */
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        /** Allow Super to handle the result as well. */
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The listener for the player buttons.
     */
    @Override
    public void onClick(View src)
    {
        // Play sends the current playlist index, or 0 when there is no playlist. Pause and stop
        // need a bound service. Previous and next go to the service only when it plays this list.
        // Otherwise they move the local index and redraw, so only the highlight moves. The repeat
        // button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
        // mode.
        if (src == null) return;
        int id = src.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The playlist is handed to the service before the play intent so that the index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With no service playing this list, only the local index changes.
                // notifyDataSetChanged redraws the rows so the new current item shows.
                playlist.previous();
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: stored OFF becomes ONE_TRACK with the "repeating current song" toast.
            // setRepeatMode then stores the new mode, so the next tap starts from ONE_TRACK.
            Playlist.RepeatMode mode = getStoredRepeatMode();
            String message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle context menu actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes to super. Otherwise the id is a playlist position and the group
        // picks the action, with groups 1 to 3 for the sound types. Every listed group returns
        // true, even when a guard such as a disabled flag or a null playlist exits early. Unknown
        // groups fall through to super.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: {
                if (!ringtoneAllowed) break;
                // Write-settings permission is checked before storage permission. Without it, the
                // settings screen is opened first, and onActivityResult resumes with the same code
                // and index.
                if (canWriteSettings()) {
                    saveWithPermission(1, id);
                } else {
                    requestSettingsPermission(1, id);
                }
                break;
            }
            case 2: {
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    saveWithPermission(2, id);
                } else {
                    requestSettingsPermission(2, id);
                }
                break;
            }
            case 3: {
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    saveWithPermission(3, id);
                } else {
                    requestSettingsPermission(3, id);
                }
                break;
            }
            case 4: {
                if (!this.shareEnabled) break;
                Intent share = null;
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(id);
                    if (audio != null) {
                        String shareHint = describeTrack(audio);
                        // When the description comes out empty, the share text falls back to the
                        // activity name resolved from themeColor.
                        if (shareHint.length() == 0) {
                            shareHint = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, themeColor));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareHint);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                }
                break;
            }
            case 6: {
                if (playlist == null) break;
                AudioItem audio = playlist.getItem(id);
                if (audio != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog reads
                    // pendingTrackInfo to choose and start the fetch task.
                    pendingTrackInfo = audio;
                    showDialog(3);
                }
                break;
            }
            case 11: {
                if (playlist == null) break;
                AudioItem audio = playlist.getItem(id);
                if (audio != null && audio.isRemote() && !audio.trackType.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent distinct from others for other
                    // tracks. When the cache service is not bound, the same download-with-autoplay
                    // request is sent as a DOWNLOAD intent carrying the URI, the autoplay flag and
                    // the PendingIntent.
                    int reqCode = IdGenerator.nextId();
                    PendingIntent pi = createPlayPendingIntent(this, playlist, id, audio.title, reqCode);
                    if (pi != null) {
                        if (cacheService != null) {
                            cacheService.download(audio.uri, false, true, pi);
                        } else {
                            Intent i = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audio.uri);
                            i.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                            i.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", pi);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                             .show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist == null) break;
                AudioItem audio = playlist.getItem(id);
                // Download is refused for local items and live streams, the same conditions that
                // restarting a queued download in CacheRefreshTask checks.
                if (audio != null && audio.isRemote() && !audio.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audio.uri, false);
                    } else {
                        Intent i = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audio.uri);
                        i.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                break;
            }
            case 13: {
                if (playlist == null) break;
                if (cacheService == null) break;
                AudioItem audio = playlist.getItem(id);
                if (audio != null) {
                    cacheService.cancelDownload(audio.uri);
                }
                break;
            }
            // Both stream (14) and play (15) use playTrack, which resumes from the cached position
            // when there is one.
            case 14:
            case 15: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track, so a stale menu cannot pause another list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 18: {
                if (playlist != null) {
                    boolean needUpdate = false;
                    // For the current track, the service seeks to 0 and the saved position is
                    // reset. For other tracks only the saved position is reset, so the next
                    // playTrack sends SEEK_TO 0. The list is redrawn only when something changed.
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist == null) break;
                AudioItem audio = playlist.getItem(id);
                if (audio != null) {
                    // Without a bound cache service, the delete request is sent as a DELETE intent
                    // with the URI. The DELETED broadcast then shows a toast if the URI is in this
                    // playlist.
                    if (cacheService == null) {
                        Intent i = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audio.uri);
                        startService(i);
                    } else {
                        cacheService.deleteCachedFile(audio.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Set up the list, the playlist and the ads. */
    @Override
    public void onCreate(Bundle b) {
        // State restored from the bundle uses the same keys as onSaveInstanceState. If the
        // playlist manager is idle, an expandable list is loaded asynchronously and refresh is
        // enabled. A fixed list is built at once from the four resource arrays and attached. If
        // the manager is busy, the activity waits for its broadcast and shows progress while it
        // expands. needRefresh is recomputed there only on a fresh start.
        super.onCreate(b);

        /** Get a broadcast manager for local broadcasts. */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585200415_c60c27114d_activity_title);

        /** Get a handle to the RecyclerView. */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        /** Create a layout manager for the list view. */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from ActivityIdResolver.getActivityId. The share fallbacks later pass it to
        // getActivityName.
        if (themeColor == -1) {
            themeColor = ActivityIdResolver.getActivityId(this);
        }

        /** Retrieve some of the GUI state. */
        boolean useStoredScrollPosition = false;
        if (b != null) {
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            // A showing info dialog or a pending info fetch marks restored state. It makes the
            // load below pass a maximum age of 0 instead of one day.
            useStoredScrollPosition = showingTrackInfo;
            lastBadHtml = b.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) useStoredScrollPosition = true;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWaiting = b.getBoolean("StartProgressWhenActionReady");
            needRefresh = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        /** Retrieve some initial parameters for this activity. */
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        pendingStart = false;

        /** Create the playlist. */
        if (!Podcast_1585200415_c60c27114d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                           R.array.Podcast_1585200415_c60c27114d_track_types,
                           R.array.Podcast_1585200415_c60c27114d_track_files);

            /** Load or expand the playlist. */
            if (playlistExpandable) {
                needRefresh = true;

                /** Only reload playlist if it was last saved more than 1 day ago. */
                long maxAge = 86400000;
                // Example: a normal start loads with 86400000 ms (one day). A rotation with the
                // info dialog open passes 0.
                if (showingTrackInfo || useStoredScrollPosition) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = "Podcast_1585200415_c60c27114d/podcast_playlist_9";
                Playlist.PlaylistExpander loaded = exp.addTracks(this,
                      R.array.Podcast_1585200415_c60c27114d_track_files,
                      R.array.Podcast_1585200415_c60c27114d_track_titles,
                      R.array.Podcast_1585200415_c60c27114d_track_descriptions,
                      R.array.Podcast_1585200415_c60c27114d_track_types);
                loaded.type = Playlist.PlaylistType.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d_Episode";
                // The same id and settings are used by expandPlaylist, so isSameAs comparisons
                // with the service's list can match either source.
                playlist = loaded.build();

                /** Attach adapter to the List view. */
                refreshAdapter();
            }
        } else {
            /** Retrieve playlist last created by the playlist manager. */
            if (b == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Podcast_1585200415_c60c27114d_track_types,
                               R.array.Podcast_1585200415_c60c27114d_track_files);
                needRefresh = playlistExpandable;
            }

            /** Show the progress wheel if the playlist is being expanded. */
            if (Podcast_1585200415_c60c27114d_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        /** Make the volume keys control the volume for streamed audio. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /** Load an ad if appropriate. */
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int type) {
        // Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children. OK and cancel both clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
        // fetch task and removes the dialog, but only while a task exists.
        Dialog dialog;
        switch (type) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            // removeDialog discards the cached instance, so the next showDialog(3)
                            // builds a new progress dialog with a fresh cancel listener.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(type);
                break;
        }
        return dialog;
    }

    /** Tell the Activity what menu to inflate in the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown always with its icon when shareMenuVisible is set, and is
        // removed otherwise. The refresh item is kept only when needRefresh is set, and a pending
        // progress request is replayed now that the item exists. Otherwise refreshItem is cleared
        // so startProgress only remembers the request.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            /** Get and customize the share item. */
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            /** Remove the Share action if we don't need it. */
            menu.removeItem(R.id.share);
        }

        /** Remove refresh action if we don't need it. */
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            /** If we're in the middle of doing a refresh, show the progressbar. */
            if (progressWaiting) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Load the content ad when delayed ads are loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        // The content ad is requested again once delayed ads are ready, into the same layout
        // onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Clean up before shutdown. */
    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not post a dialog for a destroyed
        // activity. The service reference is dropped here, while onStop only unbinds.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Goto-current-track opens the episode screen only when the service plays this list and it
        // has a current index; otherwise it shows a toast. Refresh saves the scroll position and
        // then expands the list. The repeat items apply a mode without a toast, but only when a
        // playlist exists. Unhandled items go to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingFromHere = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingFromHere && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1585200415_c60c27114d_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1585200415_c60c27114d_PlaylistManager.setLastPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        // Breaking here skips the no-current-track toast that follows for all
                        // other cases.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareMessage = "";
                // Example: now-playing text "Ep 2" and URI u give the listening_to text for "Ep
                // 2", a space, then u. The placeholder no_track text is not used. With nothing
                // playing, the local current item is described instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                        trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called whenever we appear to be losing focus.
     */
    @Override
    public void onPause() {
        // Scroll position and player state are saved on every pause, so restoreScrollPosition sees
        // the latest values after any return.
        super.onPause();
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Fill in the track info dialog, or start getting the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dialog) {
        // Dialog 2 fills its title, using a placeholder when the title is empty. The artist,
        // album, year, stream info and description rows are each shown only when their text is
        // non-empty and hidden entirely otherwise. Dialog 3 picks a fetcher for pendingTrackInfo
        // and stores it in infoTask so cancellation can reach it.
        super.onPrepareDialog(type, dialog);
        switch (type) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    textView.setText(s);
                }

                /** Update artist, year, album, and description. */
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set description is
                            // laid out. Before layout the ScrollView has no content height to
                            // scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfo;
                // With no pending item, for example after a restore without one, an error task is
                // posted instead of starting a fetch.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Podcast_1585200415_c60c27114dTrackInfoErrorTask(this));
                    }
                    break;
                }

                // Live streams fetch stream metadata by URL unless that URL is the last bad one.
                // In that case the dialog opens at once with empty info.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        /** Get the stream metadata. Show it when it is available. */
                        this.pendingTrackInfo = item;
                        MetadataTask.DownloadListener streamHandler = new Podcast_1585200415_c60c27114dMetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(streamHandler);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    break;
                }

                /** Get info from an asset or a remote file. */
                this.pendingTrackInfo = item;
                TrackInfoCallback infoHandler = new Podcast_1585200415_c60c27114dTrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                    infoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3". With a
                        // null or empty folder, the URI is used as the asset path.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Podcast_1585200415_c60c27114dShowTrackInfoTask(this, item));
                        }
                    }
                    break;
                }

                /** Get info from a remote file. */
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;
            default:
                break;
        }
    }

    /**
     * Hide the "GoTo" item unless this playlist's track is current.
     *
     * @param menu the options menu.
     *
     * @return {@code true} to allow displaying the menu, {@code false} to prevent it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as the goto handler in onOptionsItemSelected. onServiceConnected
        // and the playlist broadcasts invalidate the menu so this runs again when the condition
        // may have changed.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingFromHere = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingFromHere && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with result of permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those used by saveWithPermission, and the track index comes from the
        // stored field. A denial does nothing. The pending fields are cleared after every result,
        // including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists built through the playlist manager are refreshed on restart. A stored
        // EXPANDED status triggers a new expansion, SAVED triggers a load with a one-day maximum
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast_1585200415_c60c27114d_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Notification that our configuration is about to change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept for a configuration change. onPause resets it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Save some interesting things before we lose our current activity state. */
    @Override
    public void onSaveInstanceState(Bundle b) {
        // Keys match those read in onCreate. The scroll offset is read from the live dialog view
        // and written only while the info dialog is showing; otherwise onCreate falls back to 0.
        // The pending item is written only when a fetch is in progress.
        super.onSaveInstanceState(b);
        if (pendingTrackInfo != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressWaiting);
        b.putBoolean("NeedRefreshAction", needRefresh);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio and cache services and register the broadcast receivers
     * when our activity becomes visible.
     */
    @Override
    public void onStart() {
        // The request flags stop a second bind while the first is still connecting, and onStop
        // clears them so the next onStart binds again. The audio service is only bound with
        // BIND_AUTO_CREATE. The cache service is also started, so it keeps running after
        // unbinding. Each receiver is registered only while its field is null, which pairs it with
        // the unregister in onStop.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            /** Request background audio service. */
            audioBindRequested = true;
            Intent asi = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this, AudioService.class);
            asi.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(asi, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            /** Start and bind the background audio cache service. */
            cacheBindRequested = true;
            Intent asi = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(asi);
            // The cache service is bound with this class's fixed flag value, unlike the
            // BIND_AUTO_CREATE used for the audio service.
            bindService(asi, cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            // When the cache service is already bound, the cache file setup from
            // onServiceConnected is repeated.
            cacheService.setItem("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1585200415_c60c27114d_cache.dat");
        }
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
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Unbind from the services and unregister the receivers when our activity is no longer visible.
     */
    @Override
    public void onStop() {
        // The playlist is saved unless the manager is already saving or expanding. The refresh
        // task is cancelled before the cache service goes away. The audio connection is unbound if
        // a bind was requested even without a connection yet. The cache is saved before unbinding
        // and before cacheService is cleared. All four receivers are unregistered and cleared so
        // onStart can register them again.
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1585200415_c60c27114d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        EpisodeAdapter adapt = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapt != null) {
            adapt.setAudioSource(null);
        }
        // Runs while cacheService still holds the bound instance, since it is set to null a few
        // lines below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Called from the toolbar when the image is processed completely.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        // A color of -1 is ignored and the previous toolbarColor is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set up the layout.
     */
    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout, which holds the recycler, the content ad container
        // and the player views looked up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for set ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * For PLAYLIST_LOADED and PLAYLIST_EXPANDED, the manager's last playlist becomes the field
         * with the stored repeat mode and shuffle mode applied. It is then attached to the service
         * and adapter and the menu is refreshed. Only a loaded list is saved again, and only an
         * expansion stops the progress indicator. PLAYLIST_NOT_LOADED falls back to
         * expandPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /** Check if playing this list in order to attach to AudioService later. */
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Podcast_1585200415_c60c27114d_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    /** Attach to service if not already done. */
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /** Do the same for an expanded playlist as for a loaded playlist, without saving. */
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Podcast_1585200415_c60c27114d_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();

                    /** Attach to service if not already done. */
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgress();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with PlaylistStatus.valueOf, which throws for
                // names that are not constants. Only ERROR_EXPANDING has an effect, which is to
                // stop the progress indicator.
                String status = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus e = PlaylistStatus.valueOf(status);
                    switch (e) {
                        case ERROR_EXPANDING: stopProgress(); break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE redraws every row. DELETED shows a toast only when the URI belongs to
            // this playlist. LOADED for either of the two cache file names restarts the status
            // refresh and redraws. ERROR shows the service's message when it is non-empty.
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                    playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1585200415_c60c27114d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                         .show();
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null && (
                    filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1585200415_c60c27114d_cache.dat")))
                {
                    /** Refresh the cached item statuses. */
                    startCacheRefresh();
                    RecyclerView.Adapter adapt = recyclerView.getAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1585200415_c60c27114d.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receiver for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is ignored unless the service is playing this activity's list. A state
            // change redraws the rows. A position change moves the seek bar and time text, but
            // only when a seek bar is set. An error message is shown as the status text.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) return;
                int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }

    /**
     * Task to refresh status of cached items against the files on storage
     * and the state of the audio service.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Create a cache refresh task.
         */
        public CacheRefreshTask() {
        }

        /**
         * Update the cache statuses in a background thread.
         *
         * @param params unused.
         *
         * @return whether any status changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // This runs on a background thread and reads the playlist and audioService fields
            // directly, while cacheService is read once into a local. The fields can be swapped by
            // the UI thread while the loop runs. The return value says whether any cache status
            // changed, and onPostExecute redraws the list only in that case.
            Playlist list = playlist;
            // Only cacheService is copied to a local here, while the loops below keep reading the
            // playlist and audioService fields.
            final AudioCacheService cache = cacheService;
            boolean needUpdate = false;
            if (list != null && cache != null) {
                boolean hasStorage = StorageUtils.isStorageReadable();
                boolean hasNetwork = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item.
                    // In any case isCurrent only takes effect together with isPlayingThisPlaylist
                    // below.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cache.contains(key)) {
                                CacheItem ci = cache.getItem(key);
                                // A downloaded flag is cleared when storage is unreadable or the
                                // file is gone. A DOWNLOADED status without the flag gets the flag
                                // when the file exists and is reset to NONE otherwise. Example:
                                // status DOWNLOADED, flag false, file present leads to setFlag
                                // true and a redraw.
                                if (ci.downloaded) {
                                    if (!(hasStorage && isCachedFilePresent(cache, ci.fileName))) {
                                        cache.setFlag(key, false);
                                        needUpdate = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasStorage && isCachedFilePresent(cache, ci.fileName)) {
                                        cache.setFlag(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheStatus status = ci.status;
                                // A queued download is restarted only while external storage is
                                // writable (hasNetwork holds that, not the network state), and only
                                // for cacheable items that are not live streams. This mirrors the
                                // checks on the download menu actions.
                                if (hasNetwork && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrent)) {
                                    cache.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current item's status is rewritten from the live service on each
                            // pass: STREAMING or PLAYING while playing, PAUSED while paused. In
                            // any other state it is left untouched.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip the
                    // needUpdate assignment for items whose flag and file already agree.
                    int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            if (cache.contains(key)) {
                                CacheItem ci = cache.getItem(key);
                                if (ci.downloaded) {
                                    if (hasStorage && isCachedFilePresent(cache, ci.fileName)) {
                                        continue;
                                    }
                                    cache.setFlag(key, false);
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasStorage && isCachedFilePresent(cache, ci.fileName)) {
                                        cache.setFlag(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return needUpdate;
        }

        /**
         * Do nothing when cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Refresh the list if any cache status changed.
         *
         * @param result whether any status changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the boxed needUpdate flag. The list is redrawn only when
            // something changed and the task was not cancelled in the meantime.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && recyclerView != null) {
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            }
        }
    }
}
