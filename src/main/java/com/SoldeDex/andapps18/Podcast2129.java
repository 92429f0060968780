/*
 * Shows one podcast's episode list and drives playback and offline caching for it through two
 * bound services: the player (`AudioService`) and the download cache (`AudioCacheService`).
 * `onCreate` either asks `Podcast2129_PlaylistManager` to load or expand the playlist, or builds
 * it at once from resource arrays. `onStart` binds both services and registers four local
 * broadcast receivers. The service connections, receivers and the `CacheSyncTask` then keep the
 * shared `playlist`, `audioService` and `cacheService` fields and the `EpisodeAdapter` in step.
 * `onStop` saves the playlist and cache, unbinds and unregisters everything, so bind and register
 * must always be paired with it.
 */
package com.SoldeDex.andapps18;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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

/**
 * Besides plain clicks on the transport buttons, it receives row clicks and per-row context-menu
 * requests from `EpisodeAdapter`, which is built in `refreshList` with this activity passed as
 * both listeners.
 */
public class Podcast2129 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeContextListener {
    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 (ringtone, notification and alarm) are also passed as runtime-permission
     * request codes, so `onRequestPermissionsResult` can map the code back to the sound type; they
     * must stay distinct from request code 50, which the write-settings screen uses.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_METADATA = 6;
    /**
     * Each context-menu item uses one of these groups as its group id and the list position as its
     * item id, so `onContextItemSelected` reads the action from the group and the row from the
     * item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_ONLY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Set only from the binder in `playerConnection` and cleared in `onDestroy`; every use checks
     * for null, because the service may not be connected yet when menus, clicks or receivers fire.
     */
    private AudioService audioService;

    /**
     * Set from `cacheConnection` and set back to null in `onStop` after the cache has been saved;
     * several menu actions fall back to `startService` intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in `onStart` only while its field is null, and
     * unregistered and nulled in `onStop`, so a second `onStart` cannot register a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Static, so it is shared by every instance; when false, the context menu offers no "download"
     * or "download and play" entries.
     */
    private static boolean allowCacheDownload = true;

    /**
     * Static instance shared by all instances and used only by `isParentReachable`.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * At most one sync runs at a time: every place that starts a new task first cancels the
     * previous one, and `onStop` cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in `onCreateDialog` for dialog 2; `onPrepareDialog` fills it and
     * `onSaveInstanceState` reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold what dialog 2 displays; they are written by `showTrackInfo`
     * or by the track-info callbacks, and saved in and restored from the instance-state bundle so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched for dialog 3; it is saved under "GettingTrackInfo", and a
     * non-null value on restore tells `onCreate` that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in
     * `onDestroy`, and cleared when results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; `hasNewHtml` compares against it so
     * the same stream is not fetched again, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe an expandable playlist; that selects the
     * manager load/expand path in `onCreate`, `onRestart` and `onStop` instead of building the
     * list locally.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending; // play the first track after expanding the playlist

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after `onCreateOptionsMenu`; until then `refreshAnimating`
     * remembers that an animation was requested, and `needRefreshAction` decides whether the item
     * is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * The one playlist instance shared with `EpisodeAdapter` and, once adopted, with
     * `AudioService`; it is replaced wholesale when the manager broadcasts a loaded or expanded
     * list.
     */
    private Playlist playlist;
    private AudioSource cacheAdapterHolder;

    /**
     * Looked up lazily and nulled in `onStop`; progress updates skip the seek bar while it is
     * null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Starts at -1 and is resolved in `onCreate` through `ActivityIdResolver.getActivityId`; the
     * share fallback passes it to `getActivityName`.
     */
    int toolbarColor;
    private int toolbarSwatch;
    private String statusText;

    /**
     * A value of -1 means no pending save. Group and row are kept here while the user passes
     * through the permission dialogs and the system settings screen, then cleared once the flow
     * ends either way.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionItem;

    /**
     * Refreshed from `PodcastPreferences` on every `onStart`.
     */
    private PlayerType playerType;


    /**
     * Created once and reused, so a quick run of repeat-mode changes replaces the text of one
     * toast.
     */
    private Toast toast;

    private int unsetFlags;
    private int unsetFlagsCopy;

    /**
     * `bindRequested` is set as soon as `bindService` is called, before the connection arrives, so
     * `onStart` and `playTrack` do not bind twice; `onStop` unbinds if either flag is set.
     */
    private boolean serviceBound;
    /**
     * `cacheStarted` plays the same role for the cache service that `bindRequested` plays for the
     * player.
     */
    private boolean cacheStarted;
    private boolean bindRequested;


    private boolean cacheBound;
    /**
     * These flags start false and are only read here; the ringtone, notification, alarm and share
     * context actions, and the share toolbar item, stay off unless they are set elsewhere.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private boolean blinkVisible;

    /**
     * Created in the constructor, so it posts to the thread that constructs the activity;
     * `showTrackInfo` and the fetch error paths post through it to reach the UI.
     */
    private final Handler uiHandler;

    private int displayRotation;
    /**
     * True while dialog 2 is (or should be) on screen. `onPrepareDialog` fills the dialog only
     * when it is set, and a saved true value makes `onCreate` skip the 24-hour cache age when it
     * reloads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
     * once, by whichever comes first of the player connection and `refreshList`.
     */
    private int autoPlayTrack;


    /**
     * Each run toggles the current-time label between visible and invisible.
     */
    private Blinker blinker;

    /**
     * While the service reports playing, it reposts itself every 1000 ms through the seek bar and
     * stops rescheduling once playback ends.
     */
    private Runnable progressUpdater;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Builds the pending play request handed to the cache service for "download and play": the
     * player receives the track index, this playlist's id and the manager prefix, plus a nested
     * pending intent that can reload "Podcast2129_playlist.json" in case the player no longer
     * holds the list.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int pos, String pendingTitle, int requestCode) {
        Intent loadIntent;
        loadIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);
        loadIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", pos);
        loadIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        // A null playlist simply omits the id extra; the track index is still sent.
        if(playlist != null)
            loadIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
        loadIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX", Podcast2129_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty title, so the receiver can tell "no title"
        // from an empty one.
        if(pendingTitle != null && pendingTitle.isEmpty() == false)
            loadIntent.putExtra("com.SoldeDex.andapps18.extra.TITLE", pendingTitle);
        Intent playlistLoadIntent = Podcast2129_PlaylistManager.createLoadIntent(context, "Podcast2129_playlist.json");
        // The nested PendingIntent gets a fresh request code from IdGenerator.nextId() on every
        // call. With flags 0, the system returns an existing PendingIntent whenever action,
        // component and request code match, ignoring extras, so a fixed code would keep the first
        // playlist-load intent ever built.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), playlistLoadIntent, 0);
        loadIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        // With flags 0, a matching existing PendingIntent is reused with its old extras, so the
        // caller passes a fresh `requestCode` (`onContextItemSelected` uses
        // `IdGenerator.nextId()`) for each request to keep its own index and title.
        return PendingIntent.getService(context, requestCode, loadIntent, 0);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the initial state: no pending permission, no auto-play track, nothing bound. It also
     * builds the service connections and the two runnables as anonymous classes that write back
     * into this instance's fields.
     */
    public Podcast2129() {
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toolbarColor = -1;
        this.toast = null;
        this.unsetFlags = -536870913;
        this.unsetFlagsCopy = -536870913;
        this.serviceBound = false;
        this.cacheStarted = false;
        this.bindRequested = false;
        this.cacheBound = false;
        this.autoPlayTrack = -1;

        this.uiHandler = new Handler();
        this.displayRotation = -1;

        // On connect, it hands the playlist to the player only when the player is empty or already
        // holds the same list; a player busy with a different list is left alone.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service; the result can still be null,
                // which the check below guards before any service call.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

                serviceBound = true;
                if (Podcast2129.this.playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty player adopts this activity's playlist outright, with caching
                    // turned on.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Podcast2129.this.playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    } else if (Podcast2129.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast2129.this.playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        EpisodeAdapter adapter =
                                (EpisodeAdapter) Podcast2129.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // A fresh sync is needed because the playing track is known only now; the old
                    // task is cancelled first so only one sync runs at a time.
                    if (Podcast2129.this.cacheSyncTask != null)
                        Podcast2129.this.cacheSyncTask.cancel(true);
                    Podcast2129.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast2129.this.cacheSyncTask != null)
                        Podcast2129.this.cacheSyncTask.execute(new Void[0]);


                    // An explicit track from the intent takes priority over `autoPlayPending`;
                    // both flags are cleared so the later `refreshList` call does not start
                    // playback a second time.
                    if (Podcast2129.this.autoPlayTrack >= 0) {

                        Podcast2129.this.playTrack(Podcast2129.this.autoPlayTrack);
                        Podcast2129.this.autoPlayTrack = -1;
                        Podcast2129.this.autoPlayPending = false;
                    } else if (Podcast2129.this.autoPlayPending) {

                        Podcast2129.this.playTrack(0);
                        Podcast2129.this.autoPlayPending = false;
                    }
                }
                // The options menu is rebuilt because `onPrepareOptionsMenu` shows "go to current
                // track" only when a service is bound.
                Podcast2129.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast2129.this.serviceBound = false;
            }
        };

        // On connect, it selects the cache index file, merges the older per-activity cache file
        // into it, hands the cache to the adapter and resyncs the rows against the cache.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService =
                        (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Podcast2129.this.cacheBound = true;
                // `setItem` must come before `mergeAndDelete`, so the entries of
                // "Podcast2129_cache.dat" are merged into the newly selected "audio_cache.dat"
                // rather than into whatever was selected before; `onStart` repeats this pair when
                // the cache is already bound.
                Podcast2129.this.cacheService.setItem("audio_cache.dat");
                Podcast2129.this.cacheService.mergeAndDelete("Podcast2129_cache.dat");

                // Caching is switched on in the player only when it holds this same playlist, so a
                // list from another screen keeps its own setting.
                if (Podcast2129.this.audioService != null && Podcast2129.this.playlist != null) {
                    Playlist servicePlaylist = Podcast2129.this.audioService.getPlaylist();
                    if (Podcast2129.this.playlist.isSameAs(servicePlaylist)) {

                        audioService.setUseCache(true);
                    }
                }

                EpisodeAdapter adapter =
                        (EpisodeAdapter) Podcast2129.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioSource(Podcast2129.this.cacheService);

                if (Podcast2129.this.cacheSyncTask != null)
                    Podcast2129.this.cacheSyncTask.cancel(true);
                Podcast2129.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast2129.this.cacheSyncTask != null)
                    Podcast2129.this.cacheSyncTask.execute(new Void[0]);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Detaching the adapter's audio source makes rows stop querying a service that is
                // gone.
                Podcast2129.this.cacheBound = false;
                Podcast2129.this.cacheAdapterHolder = null;


                EpisodeAdapter adapter =
                        (EpisodeAdapter) Podcast2129.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioSource(null);
            }
        };

        // The blink flag is read before it is flipped, so the first run makes the label visible if
        // `blinkVisible` started false.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Podcast2129.this.currentTimeView != null) {
                    Podcast2129.this.currentTimeView.setVisibility(Podcast2129.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Podcast2129.this.blinkVisible = !Podcast2129.this.blinkVisible;
                }
            }
        });

        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // It reads the position on each tick rather than relying only on POSITION_CHANGED
                // broadcasts, so the bar keeps moving between broadcasts.
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // A position of -1 means the service has no position; the bar still
                        // receives -1 (the SeekBar clamps it to its minimum) and the label is
                        // reset to "0:00".
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            if (currentTimeView == null)
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            if (currentTimeView != null)
                                currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                        } else {

                            seekBar.setProgress(currentPosition);
                            if (currentTimeView == null)
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            if (currentTimeView != null)
                                currentTimeView.setText("0:00");
                        }


                        // It reschedules only while playing, so a pause or stop ends the loop, and
                        // something else must post the runnable again to restart it.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item: title, then an optional bracket of artist, album and
     * formatted date joined by ", ", then a space and the uri. For example, title "Ep 1", artist
     * "Ann", no album and a date give "Ep 1 (Ann, <short date>) <uri>". With no title, only the
     * uri is used, and with neither, an empty string is passed. The result is always wrapped in
     * the `listening_to` string.
     */
    private String getNowPlayingText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasDate;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasDate = date != null && date.length() > 0;
                // The bracket is written only when at least one of artist, album and date is
                // present, and the first one present carries no leading comma.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // A single space always separates the title text from the uri that follows.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone, notification or alarm save once storage write access is available. If it is
     * already granted, it saves immediately and clears the pending pair. Otherwise it records the
     * pair and asks the system, showing the rationale dialog first when Android recommends it; the
     * save then happens in `onRequestPermissionsResult`.
     */
    private void requestStorageThenSave(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;


        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // The menu group doubles as the request code, which is how
                                        // `onRequestPermissionsResult` knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Podcast2129.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast2129.this.pendingPermissionGroup);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {

                                        // Declining in the rationale dialog abandons the save, so
                                        // the pending pair is cleared here rather than in the
                                        // result callback, which will not be called.
                                        Podcast2129.this.pendingPermissionGroup = -1;
                                        Podcast2129.this.pendingPermissionItem = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {

                                Podcast2129.this.pendingPermissionGroup = -1;
                                Podcast2129.this.pendingPermissionItem = -1;
                            }
                        });
                // Both request paths return without clearing the pending pair, because
                // `onRequestPermissionsResult` still needs `pendingPermissionItem` to know which
                // row to save.
                return;
            } else {


                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
                return;
            }
        } else {

            // Permission is already held, so the save happens now; a group outside 1 to 3 does
            // nothing.
            switch (group) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON; `maxAge` is forwarded as
     * MAX_AGE_MILLISECS, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to `PlaylistManagerReceiver`.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.LOAD", null, Podcast2129.this, Podcast2129_PlaylistManager.class);
        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2129_playlist.json");
        loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);

    }

    /**
     * True for any non-null uri other than the one recorded as the last failed fetch, so a failing
     * stream is fetched once and then shown without stats.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Fills the track-info fields from the item and optional stream statistics, then swaps the
     * progress dialog (3) for the info dialog (2). Work is posted to `uiHandler` because it
     * touches dialogs and fetch callbacks may call it from elsewhere. The pending task and item
     * are cleared first, so a cancel of dialog 3 arriving afterwards finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {

            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcast;
                    // No statistics, or the object returned by `ShoutcastInfo.empty()` (compared
                    // with ==), leaves the statistics section empty so `onPrepareDialog` hides it.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineFeed = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after a blank
                        // line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics text has five lines separated by the platform line
                        // separator: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed
                                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineFeed
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineFeed
                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineFeed
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared because this path has none; empty values
                    // make `onPrepareDialog` hide those rows, so stale values from an earlier
                    // track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);


                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast2129_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the activity type and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Reads the repeat mode that `setRepeatMode` stored in the shared "SoundBoardActivity"
     * preferences file, defaulting to OFF. A stored name that is not a `RepeatMode` constant makes
     * `valueOf` throw `IllegalArgumentException`.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. Progress shows as the refresh animation until `PlaylistManagerReceiver` sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast2129_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast2129/podcast_playlist_6";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2129_Episode";

        // A playlist shell with this id and its settings is built without tracks and handed over
        // through the manager's static current-playlist slot. The manager reads that slot, and
        // fills tracks from the resource ids carried below.
        Playlist playlist = playlistExpander.build();
        Podcast2129_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2129_track_files);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2129_track_titles);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2129_track_descriptions);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2129_track_types);
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2129_playlist.json");
        // The manager is told to save right after expanding, so the next launch can load the JSON
        // instead of expanding again.
        expandIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // show throbber
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then runs any pending auto-play. The first call
     * creates the `EpisodeAdapter`; later calls swap the playlist and cache into the existing one.
     * Without a `RecyclerView`, nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast2129);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setAudioSource(cacheService);
                }
            }
        }

        // The saved scroll index is applied after every refresh, so a reload or expansion returns
        // to the row that was on screen in `onPause`.
        restoreScrollPosition();

        // Auto-play runs only once both the playlist and the player exist. If the service is not
        // bound yet, the flags are left as they are so `playerConnection` can act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // It plays only when the player is idle: stopped, or paused on some other list. A
                // paused track from this same list is left paused for the user to resume. The
                // explicit track index is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * As written, the result is always `SEQUENTIAL`, because the local starts non-null and the
     * fallbacks to the playlist and the service are skipped.
     */
    private Playlist.ShuffleMode getPlayOrder() {

        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Scrolls to the index that `savePlayerState` stored under "listIndex" in this activity's own
     * preferences, or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {


            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's preferences. When no row is fully visible, `NO_POSITION` is saved as 0. `commit`
     * writes synchronously, so the values are on disk before `onPause` returns.
     */
    private void savePlayerState() {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the player, to the playlist and to preferences, then optionally
     * shows a toast. A null or empty `toastText` (as the options menu passes) changes the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Repeat mode is persisted in the preferences file named
        // com.SoldeDex.andapps18.SoundBoardActivity, not in this activity's getPreferences()
        // file.
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        // The toast is created once with empty text and then re-texted, so repeated taps update
        // one visible toast.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The text is also kept in `statusText`, so it is saved and shown again after recreation.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True whenever the player holds an equivalent playlist, whether it is playing, paused or
     * stopped. Receivers and the previous/next buttons use this to decide whether the service or
     * the local playlist should act.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    // points the player at this playlist, keeping the track that is currently playing selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // `ensureInitialized` is called before the playlist comparisons below.
                Playlist.ensureInitialized();
                // When the player's list is the very playlist the activity already holds, the
                // index fix-up is skipped, and only the state and the service's playlist are
                // refreshed below.
                if (!current.isIdenticalTo(playlist)) {
                    // A different list in the player is left untouched: the method returns without
                    // calling `setPlaylist`.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index to keep is the player's current index, unless it is -1 or no
                    // longer names the service's current item; then that item is looked up in the
                    // new list, first by item and then by uri. For example, index 3 holding item A
                    // while the service plays B, with B at row 5 of the new list, gives 5.
                    int position = current.getCurrentIndex();
                    if ((position == -1) ||
                            (!AudioItem.areSame(current.getItem(position),
                                    audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index the new list does not contain (such as -1) leaves the new list's
                    // own current index as it is.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied so rows show the live state; this happens only when
                // the service already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a row in the player. It sets the local cursor, hands the whole playlist to the
     * service, sends a play intent with the row index, and adds a resume position from the cache
     * when one is known. It needs an adapter item at `position` and a bound service; otherwise
     * nothing is played, although the local current index has already moved.
     */
    private void playTrack(int position) {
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

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast2129.this, audioService.getClass());
                playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", position);
                if (cacheService != null) {

                    // The cache keeps a per-uri playback position; any value of 0 or more is sent
                    // as SEEK_TO, so a rewound track (position 0) is also sent, explicitly from
                    // the start.
                    int resume = cacheService.getProgress(item.uri);
                    if (resume >= 0) {
                        playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", resume);
                    }
                }
                startService(playIntent);

                // Dropping the cached title view makes `showStatusText` look it up again.
                trackTitleView = null;
                // `startService` keeps the player alive without a binding; binding here as well
                // lets the activity receive the `AudioService` reference when it was not bound
                // yet.
                if (!serviceBound) {

                    bindRequested = true;
                    bindService(playIntent, playerConnection, Service.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Gives the display name for a sound type used in error toasts; any type other than ringtone,
     * notification or alarm throws `IllegalArgumentException`.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Assumes telephony unless a `TelephonyManager` exists and reports `PHONE_TYPE_NONE`, so a
     * missing manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * phone capability for ringtones. It then starts `SetRingtoneService` with the item, the
     * playlist folder and the sound type. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {


            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.trackType.isLiveStream() == true) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {


                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        ringtoneIntent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {


                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();

        // Only `MEDIA_MOUNTED` counts; read-only or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so it counts as held; from
     * API 23 the user must grant it through the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step for devices that block system-settings writes: after a rationale, it opens the
     * system screen for this package. The result comes back as request code 50 in
     * `onActivityResult`, which continues to the storage step with the saved group and row.
     */
    private void requestWriteSettingsThenSave(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                                // Request code 50 must match the case in `onActivityResult`; the
                                // method returns right after launching, so the pending pair stays
                                // set for that callback.
                                startActivityForResult(writeSettingsIntent, 50);
                                return;
                            }


                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {

                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons; it tells OK from cancel through the `which`
     * argument, while dismissing the dialog goes through `cancelListener`.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only sets
     * `refreshAnimating`, which `onCreateOptionsMenu` replays once the item is created.
     */
    private void startRefreshAnimation() {

        refreshAnimating = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * The playlist is passed through the manager's static slot before the service starts, so the
     * SAVE request reads the instance set here.
     */
    private void savePlaylist() {


        Intent saveIntent = new Intent("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.SAVE", null, this, Podcast2129_PlaylistManager.class);
        saveIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast2129_playlist.json");


        Podcast2129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode detail screen for a row. The playlist goes through the manager's static
     * slot, and an interstitial may be shown before `ActivityLauncher` starts the screen; negative
     * positions are ignored.
     */
    @Override // EpisodeAdapter.EpisodeClickListener
    public final void onEpisodeClick(int pos) {
        if (pos >= 0) {
            Intent detailIntent =
                    new Intent(this, Podcast2129_Episode.class);
            // `CLEAR_TOP` reuses an episode screen already on the back stack instead of stacking
            // another copy.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", pos);
            Podcast2129_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(Podcast2129.this, new ActivityLauncher(Podcast2129.this, detailIntent));
        }
    }

    /**
     * Builds a row's context menu from its cache status and the player state. Remote,
     * not-yet-downloaded rows get download, cancel, stream and transport entries. Local or
     * downloaded rows get play, transport and delete. Track info and share are added for every
     * valid row, and invalid positions get no menu.
     */
    @Override // EpisodeAdapter.EpisodeContextListener
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {

                // Pause, stop and rewind are offered as "now playing" actions only when the player
                // holds this list and this row is its current index.
                boolean mayPlay = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                // The remote branch runs only with a non-null item, so later `item.uri` reads in
                // this branch are safe; the local branch below reads `item.uri` without that
                // check.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {

                    if (allowCacheDownload) {
                        CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
                        // Download entries appear only when the track is not already queued,
                        // downloading, downloaded or playing. For example, status NONE gives both
                        // "download and play" and "download", while STREAMING gives only
                        // "download".
                        if (downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {

                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {

                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // "Stream" is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    if (streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        contextMenu.add(MENU_GROUP_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (mayPlay) {

                        if (audioService.isPlaying()) {

                            contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Rewind is offered for a playing or paused row only when the player
                        // position is past 0; for an idle current row, a saved resume position
                        // above 0 in the cache is enough.
                        if (audioService.isPlaying() || audioService.isPaused()) {

                            contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {

                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch uses the playlist's stored player state rather than asking the
                    // service, so it relies on that state being copied over by
                    // `updateServicePlaylist` or the service.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // "Play" is hidden only for the row that is current in the player while it is
                    // Playing, so a paused or preparing current row still offers it.
                    if ((!mayPlay) || (playerState != AudioService.PlayerState.Playing)) {
                        contextMenu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (mayPlay) {

                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {

                            contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {

                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if ((item != null) && cacheService.isDownloaded(item.uri)) {

                        contextMenu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // "Track info" is offered for every valid row, whether or not a cache service is
            // bound.
            contextMenu.add(MENU_GROUP_METADATA, position, 0, R.string.audio_context_menu_track_info);

            if (shareEnabled) {

                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 50 (the write-settings screen) is handled here. If access was granted
        // and a save is pending, the flow continues to the storage-permission step; otherwise the
        // pending save is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings() == true) {

                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {

                        requestStorageThenSave(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;


            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the transport buttons by sending action intents to `AudioService`. Play, pause and
     * stop need a bound service. Previous and next fall back to moving the local playlist cursor
     * when the player is not on this list.
     */
    @Override // View.onClickListener
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play always hands the player this playlist first, so the play button
                    // switches the player to this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    // Without a playlist, the play intent asks for track 0.
                    int currentTrack = 0;
                    if(playlist != null)
                        currentTrack = playlist.getCurrentIndex();
                    playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this list, the service moves tracks; otherwise only the
                // local cursor moves and all rows are redrawn to show the new current row.
                if (isCurrentPlaylistPlaying() == true) {


                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying() == true) {


                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(skipIntent);
                } else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = getPlayOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or, with no playlist or no mode, from the stored default; each
                // step shows its own toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault();
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Carries out a context-menu choice. The item id is the row position, and the group id selects
     * the action. Every known group returns true even when its preconditions fail; unknown groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = false;
            switch (item.getGroupId()) {

                case MENU_GROUP_DOWNLOAD: {
                    Intent cacheIntent;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.trackType.isLiveStream()) {

                                // Without a bound cache service, the download goes through a
                                // `startService` intent, so the request is not lost before binding
                                // completes.
                                if (cacheService == null) {
                                    cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;


                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    Intent cacheIntent;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.trackType.isLiveStream()) {

                                // A fresh request code per request keeps an earlier, unused play
                                // PendingIntent from being reused with another track's extras.
                                int requestCode = IdGenerator.nextId();
                                PendingIntent pendingIntent =
                                        createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                                if (pendingIntent != null) {

                                    if (cacheService == null) {
                                        cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    } else {
                                        // The bound-service call passes the same pending play
                                        // intent, so both routes start playback when the download
                                        // finishes.
                                        cacheService.download(audioItem.uri, false,
                                                true, pendingIntent
                                        );
                                    }
                                    handled = true;
                                } else {

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                if (handled) {
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // "Stream" and "Play" share one path; whether the player streams or reads the
                // cached file is left to `playTrack` and the service.
                case MENU_GROUP_STREAM_ONLY:
                case MENU_GROUP_PLAY: {

                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {

                        // Writing a system sound needs write-settings access first; if it is
                        // already held, the flow skips to the storage permission.
                        if (canWriteSettings() == true) {
                            requestStorageThenSave(MENU_GROUP_RINGTONE, position);
                        } else {

                            requestWriteSettingsThenSave(MENU_GROUP_RINGTONE, position);
                        }
                    }
                }
                break;

                case MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {

                        if (canWriteSettings() == true) {
                            requestStorageThenSave(MENU_GROUP_NOTIFICATION, position);
                        } else {

                            requestWriteSettingsThenSave(MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                }
                break;

                case MENU_GROUP_ALARM: {
                    if (alarmEnabled) {

                        if (canWriteSettings() == true) {
                            requestStorageThenSave(MENU_GROUP_ALARM, position);
                        } else {

                            requestWriteSettingsThenSave(MENU_GROUP_ALARM, position);
                        }
                    }
                }
                break;

                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {

                        Intent shareIntent = null;
                        int toastId;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {

                                String nowPlaying = getNowPlayingText(shareItem);
                                // Empty share text falls back to "listening to" plus the activity
                                // name derived from `toolbarColor`.
                                if (nowPlaying.length() == 0) {

                                    nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, toolbarColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                toastId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastId = R.string.error_no_playlist;
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        }


                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case MENU_GROUP_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {

                        // Pause and stop act only on the row the player currently holds; on any
                        // other row the choice does nothing.
                        boolean mayPlay = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (mayPlay) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

                case MENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)) {

                        boolean mayStop = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (mayStop) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

                case MENU_GROUP_REWIND: {
                    if (playlist != null) {

                        // Rewinding the playing row seeks the player to 0; rewinding any row
                        // clears its cache resume position, so the next play starts at the
                        // beginning. The rows are redrawn only when something changed.
                        boolean mayRewind = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (mayRewind) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                /* update auto-resume position */
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            handled = true;
                        } else if (cacheService != null) {
                            /* update auto-resume position */
                            cacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case MENU_GROUP_METADATA: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // The item is stored first because showing dialog 3 triggers
                            // `onPrepareDialog`, which reads `pendingItem` to choose and start the
                            // fetch.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case MENU_GROUP_DELETE: {
                    Intent cacheIntent;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service, the delete goes through a
                            // `startService` intent; the DELETED broadcast later triggers the
                            // toast in `AudioCacheServiceReceiver`.
                            if (cacheService == null) {

                                cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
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

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed when the static checker reports the "material" parent
        // reachable from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Sets up the list, restores the saved dialog and refresh state, then obtains the playlist. If
     * the manager is not already loading, an expandable playlist is requested from the manager,
     * and a non-expandable one is built at once from resource arrays. If it is loading, the
     * request in progress is left to finish and report back through broadcasts.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Podcast2129_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // `setHasFixedSize` tells the `RecyclerView` that adapter changes do not alter its own
        // size, so it can skip relayout on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = ActivityIdResolver.getActivityId(this);
        }

        boolean trackInfoFetchPending = false;

        if (b != null) {
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            // The key is spelled "LastBad7Html" here and in `onSaveInstanceState`; both must match
            // for the value to survive.
            lastBadHtml = b.getString("LastBad7Html");
            pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            // A restored pending item means a track-info fetch was running at recreation; its
            // dialog is shown again through the instance-state machinery, and the playlist reload
            // below then uses max age 0.
            if (pendingItem != null) {
                trackInfoFetchPending = true;
            }
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshAnimating = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is requested by the launching intent; the value is consumed by
            // `playerConnection` or `refreshList`, whichever runs first with both the playlist and
            // the service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast2129_PlaylistManager.isLoading(this)) {


            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast2129_track_types, R.array.Podcast2129_track_files);


            if (playlistExpandable) {


                needRefreshAction = true;


                // A normal start accepts a saved playlist up to 86400000 ms (one day) old. If a
                // track-info dialog or fetch is being restored, 0 is passed as the maximum age.
                startPlaylistLoad(!trackInfoFetchPending &&
                        !showingTrackInfo ? 86400000L : 0L);
            } else {



                // A non-expandable playlist is built synchronously from the four track arrays and
                // shown at once, with no manager round-trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast2129/podcast_playlist_6";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast2129_track_files,
                        R.array.Podcast2129_track_titles, R.array.Podcast2129_track_descriptions,
                        R.array.Podcast2129_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getPlayOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2129_Episode";

                playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes whether the playlist is
            // expandable; after recreation the restored flags are kept.
            if (b == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast2129_track_types, R.array.Podcast2129_track_files);


                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation again, and
            // `PlaylistManagerReceiver` stops it when the expansion finishes or fails.
            if (Podcast2129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }


    }


    /**
     * Binds the player and the cache, each at most once per start/stop cycle, and registers the
     * four local receivers. Broadcasts only reach the activity between `onStart` and `onStop`.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with the START action creates the player if needed (`BIND_AUTO_CREATE`);
        // `bindRequested` stops a second bind until `onStop` resets it.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            Intent bindIntent = new Intent("com.SoldeDex.andapps18.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playerConnection, Service.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it can keep running downloads after
            // this activity unbinds in `onStop`.
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Service.BIND_IMPORTANT | Service.BIND_AUTO_CREATE);
        } else if(cacheBound && cacheService != null) {
            cacheService.setItem("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast2129_cache.dat");
        }

        // These receivers are registered with `LocalBroadcastManager`, so they only hear
        // broadcasts sent inside this app's process.
        if (cacheReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");


            filter.addAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause preserves the list position even if the process is killed before
        // `onStop`.
        savePlayerState(); // save the list position and player state
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; `onPause`
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * On return from the background, it refreshes an expandable playlist according to the
     * manager's last status. An EXPANDED status triggers another expansion, and a SAVED one a load
     * with the one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {


            // The ad state is reset only on this expandable-playlist path.
            AdLoader.reset();

            PlaylistStatus playlistStatus = Podcast2129_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {


                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {


                startPlaylistLoad(86400000L);
            }
        }
    }


    /**
     * Saves the fetch-in-progress item, the failed-fetch uri, the dialog fields, the refresh state
     * and the status line. `onCreate` reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingItem != null) {
            b.putParcelable("GettingTrackInfo", pendingItem);
        }

        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The info dialog's scroll offset is captured only while it is showing; otherwise
        // `onCreate` restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items. The refresh item
     * exists only when `needRefreshAction` is set; an animation requested before the menu existed
     * is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem =
                    menu.findItem(R.id.refresh);


            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to the base activity; its result is returned
        // unchanged.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" is visible only when the player holds this list and it has a current
     * index; `supportInvalidateOptionsMenu` calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean enableCurrentTrackItem = playlist != null && audioService != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;
            currentTrackItem.setVisible(enableCurrentTrackItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Each case may set `intent`; a non-null intent is started at the
     * end and counts as handled, and unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Repeat changes from the options menu need a playlist and pass no toast text, so they
            // apply silently.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    intent = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    intent = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    intent = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                intent = null;
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                intent = null;
                playOrder = Playlist.ShuffleMode.SHUFFLE;
                break;

            // Opens the detail screen for the player's current track when the player holds this
            // list; otherwise a "no current track" toast shows, and the item still counts as
            // handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {

                        intent = new Intent(this, Podcast2129_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast2129_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.stop:

                intent = null;
                if (audioService != null) {

                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The list position is saved first because expansion replaces the playlist and
            // `refreshList` then scrolls back to the saved index.
            case R.id.refresh:
                handled = false;

                savePlayerState();

                expandPlaylist();
                handled = true;

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                intent = new Intent(this,
                        PodcastPreferences.class);
                handled = true;
                break;

            // Share text comes from the service's now-playing text plus the current uri when a
            // track is loaded; otherwise from the playlist's current item; and as a last resort
            // from the activity name. A service text equal to `no_track` is treated as empty.
            case R.id.share:

                intent = null;
                handled = false;

                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, toolbarColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                handled = true;
                break;

            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Completes a storage-permission request started by `requestStorageThenSave`. The request code
     * is the menu group, so codes 1 to 3 set the matching sound for `pendingPermissionItem` when
     * granted. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and the service reference; the unbinding
     * itself happens earlier, in `onStop`.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Tears down in order: save the playlist, cancel the sync, unbind the player, detach the
     * adapter, save the cache, unbind the cache, unregister the receivers. The cache is saved
     * while `cacheService` is still set, because it is nulled right after.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Podcast2129_PlaylistManager.isSaving(this)) {


            savePlaylist();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, even if the connection never arrived, so a pending
        // bind does not outlive the activity.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioSource(null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;



        // The refresh animation is stopped, and `refreshAnimating` cleared, so it does not replay
        // on the next start.
        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int featureSwatch) {
        // A value of -1 means no swatch color, and leaves the previous one in place.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog built on `trackInfoView`, and 3 is
     * an indeterminate progress dialog shown while track info is fetched. Both are filled or
     * started in `onPrepareDialog`; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and cancel clear `showingTrackInfo`, so the
                                // dialog is not saved as open or re-filled later.
                                Podcast2129.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Podcast2129.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);


                // Cancelling the progress dialog stops the fetch and removes the dialog, so it is
                // recreated fresh next time. If no task is pending, the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface iface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2, it copies the track-info fields into the
     * view and hides each section whose value is empty. For 3, it starts the right info fetch for
     * `pendingItem`: stream metadata, asset tags or remote tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filling is skipped unless the dialog is meant to be showing and its view has
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }


                // Each optional section (artist, album, year, stream stats, description) has a
                // heading, a divider line and a text view; all three are shown together for a
                // non-empty value, or removed together with `GONE`.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the new description
                        // text has a height to scroll within; `trackInfoScrollY` is 0 for new info
                        // and the saved offset after recreation.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: {

                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get server metadata rather than file tags. A stream whose last
                    // fetch failed goes straight to the info dialog with empty statistics.
                    if (item.trackType.isLiveStream()) {

                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // A failed fetch records the uri in lastBadHtml, then shows the dialog
                            // with no stream stats.
                            final MetadataTask.DownloadListener listener = new Podcast2129MetadataListener(Podcast2129.this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    } else {

                        pendingItem = item;
                        // Fills title, artist, album, year and description from the tags, then
                        // shows the info dialog.
                        final TrackInfoCallback listener = new Podcast2129TrackInfoCallback(Podcast2129.this, item);
                        // Bundled assets are read through a file descriptor; when a playlist
                        // folder is set, the asset path becomes folder + "/" + uri, for example
                        // "audio/ep1.mp3".
                        if (item.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {

                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch is abandoned: the
                                // progress dialog goes away and the item's own title and
                                // description show.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast2129ShowTrackInfoTask(Podcast2129.this, item));
                                }
                            }
                        } else {

                            // Any item that is neither a live stream nor an asset has its tags
                            // fetched from its uri.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {

                    uiHandler.post(new Podcast2129TrackInfoErrorTask(Podcast2129.this));
                }
            }
            break;
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the shared playlist with the
     * manager's instance, apply the stored repeat and shuffle settings, and redraw the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            final boolean updatePlayer;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;


            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {



                // Whether the player should follow is decided before the field is replaced,
                // comparing against the old playlist: an empty player, or one holding that old
                // list, takes the new one.
                updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Podcast2129.this.playlist));
                repeatMode = getRepeatModeDefault();
                shuffleMode = getPlayOrder();
                Playlist playlist = Podcast2129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast2129.this.playlist = playlist;
                    Podcast2129.this.playlist.repeatMode = repeatMode;
                    Podcast2129.this.playlist.shuffleMode = shuffleMode;

                    // `updateServicePlaylist` keeps the playing track selected in the new list,
                    // and the later `setPlaylist` covers the case where the player had no list at
                    // all.
                    updateServicePlaylist(Podcast2129.this.playlist);

                    Podcast2129.this.refreshList();
                    // A freshly loaded list is saved straight back, so the stored file carries the
                    // repeat and shuffle values just applied.
                    Podcast2129.this.savePlaylist();
                    if (updatePlayer) {

                        audioService.setPlaylist(Podcast2129.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {


                // No usable saved list (missing, or older than the maximum age) leads to a rebuild
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {



                updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Podcast2129.this.playlist));
                repeatMode = getRepeatModeDefault();
                shuffleMode = getPlayOrder();

                Playlist playlist = Podcast2129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast2129.this.playlist = playlist;
                    Podcast2129.this.playlist.repeatMode = repeatMode;
                    Podcast2129.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Podcast2129.this.playlist);

                    Podcast2129.this.refreshList();
                    if (updatePlayer) {

                        audioService.setPlaylist(Podcast2129.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The animation stops only after the list has been redrawn, and it also stops when
                // the manager returned no playlist.
                stopRefreshAnimation();

            } else if (!"com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.ERROR".equals(action)) {


                String statusName = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // `valueOf` throws if the status extra is not a `PlaylistStatus` name; only
                    // ERROR_EXPANDING gets a response.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Keeps the list and the seek bar in step with the player. Every broadcast is dropped unless
     * the player holds this activity's playlist, so events from another list's playback do not
     * move this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // ignore if it's not for the current playlist
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            // A state change redraws every row, so play and pause markers follow the player.
            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {



                intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {



            } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when missing, and it is only applied while a
                // seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {



            } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {


                // Player errors replace the status line through `showStatusText`, so they are also
                // saved across recreation.
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the download cache: status changes redraw the list, a deletion
     * of one of this list's files shows a toast, and a reload of either cache index file resyncs
     * every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {




                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {

                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {

                            Toast.makeText(Podcast2129.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null) {
                    // Only the shared index file and this activity's own index file count; either
                    // one reloading means cached entries may have changed, so the sync restarts.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast2129_cache.dat")) {

                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute(new Void[0]);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {

                // Cache errors with a non-empty message show as a long toast.
                String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast2129.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }




    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with the player. It clears or sets the downloaded flag to match the file, resumes queued
     * downloads, marks stale playing or streaming entries as stopped, and stamps the current track
     * with its live status. It returns whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override // AsyncTask
        protected final Object doInBackground(Object[] params) {
            // The service is read into a local once, so a disconnect that nulls the field mid-pass
            // does not change the reference used for this run.
            final AudioCacheService cacheService = Podcast2129.this.cacheService;
            boolean updatedUi = false;
            if (playlist != null && cacheService != null) {
                // Storage readability gates every file-exists check, and external storage
                // availability gates resuming queued downloads.
                boolean cacheDirExists = StorageUtils.isStorageReadable();
                boolean downloadingEnabled = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the player is on another list, comparing against an empty item makes
                    // every row count as not playing.
                    AudioItem playing = currentPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isThisTrackPlaying = item.isSameAs(playing);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked DOWNLOADED without the downloaded flag gets the
                                // flag if its file exists, and is reset to NONE if not. For
                                // example, a file deleted outside the app turns a "downloaded" row
                                // back into a downloadable one.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = cacheDirExists && (cacheService != null) && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!fileExists) {

                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        } else {
                                            cacheService.setFlag(uri, true);
                                        }
                                        updatedUi = true;
                                    }
                                } else if (!(cacheDirExists && (cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {

                                    cacheService.setFlag(uri, false);
                                    updatedUi = true;
                                }




                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued remote, non-live items are handed to the downloader
                                // again. This happens only when external storage is available, so
                                // queued work resumes after the app restarts.
                                if (downloadingEnabled && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {

                                    if (item.isRemote()) {
                                        if (item.trackType.isLiveStream() == false) {

                                            cacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // PLAYING or STREAMING on any row other than the player's
                                    // current track on this list is stale, and is set to STOPPED.
                                    if (currentPlaylistIsPlaying == false ||
                                            isThisTrackPlaying == false) {

                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updatedUi = true;
                                    }
                                }
                            }
                            // The player's current row on this list is stamped STREAMING or
                            // PLAYING while playing, or PAUSED while paused, even when it had no
                            // cache entry.
                            if (currentPlaylistIsPlaying && isThisTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {

                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {

                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updatedUi = true;
                                } else if (audioService.isPaused()) {

                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updatedUi = true;
                                }
                            }
                        }
                    }
                } else {


                    int count = playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheDirExists && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }

                                    cacheService.setFlag(uri, false);
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    boolean fileExists = cacheDirExists && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {

                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updatedUi = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {

                AudioCacheService audioCacheService = cacheService;
            }

            // The result is boxed to a `Boolean`, which `onPostExecute` unboxes.
            return updatedUi;
        }

        @Override // AsyncTask
        protected final void onCancelled() {
        }

        @Override // AsyncTask
        protected final void onPostExecute(Object obj) {
            Boolean updatedUi = (Boolean) obj;
            // A cancelled task never redraws, so a superseded sync cannot refresh the list with
            // stale results.
            if (!isCancelled() && updatedUi && recyclerView != null) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
