/*
 * Lists podcast episodes in a RecyclerView and runs their playback, download, ringtone, share and
 * track-info actions through a bound AudioService, a bound AudioCacheService and a playlist
 * manager service. onCreate either builds the playlist from resource arrays or asks the manager to
 * load or expand it. PlaylistManagerReceiver installs that result, syncs it with the audio service
 * and binds the EpisodeAdapter. onStart binds both services and registers four local receivers,
 * and onStop saves, cancels the cache sync, unbinds and unregisters them. CacheSyncTask and the
 * broadcast receivers keep each row's cache status in step with playback and downloads.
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

public class Podcast_1585200335_c5c849a701 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {
    /**
     * Shared by every instance of this activity. When false, onCreateEpisodeContextMenu leaves out
     * the "download and play" and "download" entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static helper that isParentReachable asks whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Used both to scroll to the saved position in restoreListIndex and to read the first fully
     * visible row in saveListIndex.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * At most one sync task is referenced here: startCacheSync cancels the previous one before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configRetained;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist can be expanded and is carried across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * The receiver fields are non-null only between their registration in onStart and their
     * removal in onStop, so the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Remembers a refresh-progress request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and stopRefreshProgress clears
     * it.
     */
    private boolean startProgressPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The episode list shown by the adapter. It is replaced whenever the playlist manager reports
     * a load or expansion, and it may become the same object the audio service holds after
     * onServiceConnected.
     */
    private Playlist playlist;
    private AudioSource audioSource;
    /**
     * Assigned from PodcastPreferences.getDefaultPlayMode in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true and no explicit index is pending, playback starts at track 0 once both the
     * playlist and the audio service are available. It is cleared once an attempt is made with
     * both present.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist the manager must load or expand. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Reused by setRepeatMode so a new repeat message replaces the previous one instead of
     * stacking toasts.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * audioServiceBinding is set as soon as bindService is called, and audioServiceBound once the
     * connection arrives. onStop unbinds when either is set, so a bind still in progress is
     * released too.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in audioCacheServiceConnection.onServiceConnected and cleared in onStop after the cache
     * is saved.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;
    private boolean audioCacheServiceBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * These three flags gate the ringtone, notification and alarm actions (groups 1 to 3) in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the per-episode share entry to the context menu; showShareAction keeps the
     * share item in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flipped by the blinker runnable on each run, so the current-time text alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is consumed by
     * bindAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * These two hold a ringtone request while the user answers the write-settings screen or a
     * permission prompt. -1 in either means nothing is pending, and each outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * Activity id resolved in onCreate, used for the fallback share text when no track text is
     * available.
     */
    int sourceId = -1;

    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is up. The dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while the progress dialog (id 3) is active.
     * It is saved as a parcelable so onCreate can tell a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares this with a live stream's uri. When they are equal, the stream metadata
     * fetch is skipped and the dialog opens with empty stream info. Declared volatile, so a write
     * on one thread is seen by others.
     */
    volatile String lastBadHtml;

    /**
     * Runs on the main thread when the audio service binds or drops. It decides whose playlist
     * wins and resolves any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the null check below covers a reference that
            // yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service gets this activity's playlist. If the service already holds the
                // same playlist, its instance is adopted so both sides share its current index and
                // state. A service holding a different playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Player type 2 is the value this class sends in every play intent and service
                    // assignment.
                    audioService.setUseCache(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Restarted now that the service is known, so rows reflect which episode is
                // playing or paused.
                startCacheSync();
                // An explicit index wins over the pending flag, and both are cleared here, so
                // auto-play happens at most once per launch. Neither is touched while playlist is
                // still null, which leaves them for bindAdapter after the playlist loads.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to recompute whether "go to current track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds or drops, and hands the cache to the adapter and the sync
     * task.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheServiceBound = true;
            // The same two calls run in onStart when the service is already bound, so both paths
            // prepare the cache the same way.
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast_1585200335_c5c849a701_cache.dat");
            // Cache use is re-enabled only when the service is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Gives rows access to per-episode cache status and progress.
                adapter.setAudioSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheServiceBound = false;
            // audioCacheService itself stays assigned; only the bound flag, audioSource and the
            // adapter's source are cleared.
            audioSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(null);
            }
        }
    };

    /**
     * Each run flips blinkVisible and applies it, so repeated runs make the time text blink. It
     * does nothing until timeCurrentView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, then reschedules itself one
     * second later while the service reports playing. It therefore stops on its own once playback
     * stops. A position of -1 shows "0:00", and nothing happens while seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        updateTimeCurrentText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        updateTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh requestCode because
     * PendingIntents that differ only in extras are otherwise matched as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, title), 0);
    }

    /**
     * Builds the PLAY intent that createPlayPendingIntent wraps for the download-and-play action.
     * It carries the track index, player type 2, the playlist id when known and the manager's
     * action prefix. It also carries a non-empty title and a nested PendingIntent that asks the
     * manager to load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", position);
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585200335_c5c849a701_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps18.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1585200335_c5c849a701_PlaylistManager.createLoadIntent(context, "Podcast_1585200335_c5c849a701_playlist.json");
        // The nested PendingIntent takes its request code from IdGenerator.nextId().
        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" for sharing, joining only the parts present and
     * dropping the parentheses when artist, album and date are all missing. Dates pass through
     * DateParser and then DateUtils. With title "Ep 5", artist "Host", no album and no date, the
     * text is "Ep 5 (Host) <uri>". Without a title only the uri is used, and the result is wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String yearDate = item.date;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = yearDate != null && yearDate.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + trackArtist;
                        if (hasAlbum) {
                            description = description + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(yearDate).getTime(), 524304);
                        }
                    } else {
                        if (hasAlbum) {
                            description = description + trackAlbum;
                            if (hasYear) {
                                description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(yearDate).getTime(), 524304);
                            }
                        } else {
                            if (hasYear) {
                                description = description + DateUtils.formatDateTime(this, DateParser.parse(yearDate).getTime(), 524304);
                            }
                        }
                    }

                    description = description + ")";
                }
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * If storage write permission is already granted (0 is PERMISSION_GRANTED), the request is
     * applied at once and the pending fields are cleared. Otherwise the type doubles as the
     * permission request code, and the pending fields are kept for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Shown when the user has declined before. OK goes on to the system prompt, while
                // Cancel, other buttons and a back-cancel drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals ringtoneType here, so the request
                                // code still maps back to the type in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast_1585200335_c5c849a701.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }
        // The request codes 1, 2 and 3 stand for ringtone, notification and alarm
        switch (ringtoneType) {
            case 1:
                applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles
     * the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.LOAD", null, this, Podcast_1585200335_c5c849a701_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200335_c5c849a701_playlist.json");
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state, then does all dialog work through mainHandler so it runs on the UI
     * thread whatever thread calls it. That work removes the progress dialog (id 3), fills the
     * fields, resets the scroll and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, and stores its enum name under
     * REPEAT_MODE; getRepeatMode reads it back when a playlist is loaded or expanded. commit
     * writes synchronously. The toast appears only for non-empty text, so the options-menu items,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                // The toast is created once with empty text and only retargeted afterwards.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * With non-empty stream info, the title becomes the item title plus the current song. A
     * multi-line status block (online state, listeners, peak, maximum, bitrate) is also built.
     * Otherwise only the item title is used. Artist, album and year are reset to empty, so
     * onPrepareDialog hides their rows unless a later step fills them.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With title "Live" and song "Tune" this gives "Live", two line separators, then
            // "Tune". An empty song title leaves just "Live".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            StringBuilder statusSb = new StringBuilder();
            statusSb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            statusSb.append(eol);
            statusSb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            statusSb.append(eol);
            statusSb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            statusSb.append(eol);
            statusSb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            statusSb.append(eol);
            statusSb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = statusSb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener handles both buttons and tells them apart by `which`; the cancel listener
     * covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Resolves a file path for the name through the cache service and checks it on disk; a null
     * service or empty name gives false. It runs inside CacheSyncTask's background work.
     */
    private boolean isCacheFilePresent(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Explains the need, then opens the system screen that grants this package write-settings
     * access, using request code 50. onActivityResult picks the request up again from the pending
     * fields, and cancelling clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands uiPlaylist to the audio service. If the service holds another copy of the same
     * playlist, the current index and player state are carried over first. The index is re-found
     * by item, then by uri, when the service's own index no longer points at its current item. A
     * service holding an unrelated playlist is left alone.
     */
    private void syncPlaylistWithService(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the field, which callers set to uiPlaylist just before the call.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(uiPlaylist)) {
                        // Returning here skips setPlaylist, so a different playlist keeps playing
                        // in the service.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 but it plays the episode with uri U.
                    // indexOf finds no instance in the new list, indexOfUri(U) returns 4, and
                    // index 4 becomes current below.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = uiPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) { // NOTE: Song may appear multiple times in playlist, so this may match the wrong instance!
                                currentIndex = uiPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that stayed -1 fails this check, so uiPlaylist keeps its own
                    // current index.
                    if (uiPlaylist.isValidIndex(currentIndex)) {
                        uiPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                uiPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(uiPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Kept in statusText for saving. The view is looked up lazily because playTrack and onStop
     * drop the cached reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Makes index current. If the adapter has that item and the service is connected, it gives the
     * service this playlist and sends its play action with the index. A saved cache position of 0
     * or more is added as SEEK_TO so the episode resumes where it stopped. Without an item or a
     * service, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter rather than from playlist, so both must hold the
            // same list; bindAdapter and onServiceConnected keep them in step.
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // The action and class come from the live service, so the intent reaches the same
            // service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The play intent doubles as the bind intent when no binding exists yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and an item
     * is found. Live streams are refused, and so is a ringtone on a device without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void applyRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String name = getRingtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types, and callers in this class pass only those.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String logPodcastEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585200335_c5c849a701_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Publishes a manual playlist with this activity's id and settings through setCurrentPlaylist.
     * It then sends EXPAND with the four track resource arrays and SAVE_AFTER_EXPANDING. Unlike
     * onCreate, no addTracks call is made here, because the track ids travel in the intent. The
     * refresh progress started here is stopped on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585200335_c5c849a701_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast_1585200335_c5c849a701/podcast_playlist_8";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701_Episode";
        Podcast_1585200335_c5c849a701_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585200335_c5c849a701_track_files);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585200335_c5c849a701_track_titles);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585200335_c5c849a701_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585200335_c5c849a701_track_types);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200335_c5c849a701_playlist.json");
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist and cache source. It
     * then restores the scroll position and resolves a pending auto-play. Without a service, the
     * auto-play state is left for onServiceConnected.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585200335_c5c849a701);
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
        restoreListIndex();
        if (playlist != null && audioService != null) {
            boolean servicePlaying;
            if (autoPlayTrackIndex >= 0) {
                servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped || (paused && not this playlist). A service that is playing
                // anything, or paused on this playlist, is not interrupted, but the index is still
                // consumed. Example: with index 2 pending while the service is paused on this
                // playlist, nothing plays and autoPlayTrackIndex becomes -1.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the name stored by setRepeatMode, giving OFF when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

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
     * Scrolls to the "listIndex" value that saveListIndex wrote to this activity's private
     * preferences, or to the top when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    private void updateTimeCurrentText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (for example,
     * an empty list). It also stores the playlist's player state and current index. Runs in
     * onPause and before a refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * playing. It routes prev/next to the service and filters the service's broadcasts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings right has no runtime check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * cancel(true) marks the old task cancelled, so its loop stops at the next isCancelled check
     * and its result is not applied. The new task copies the playlist and both service references
     * when it is constructed here.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise phone type 0 (PHONE_TYPE_NONE) means
     * no telephony, which makes applyRingtone refuse the ringtone type.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The playlist travels through the manager's static current playlist rather than the intent,
     * so it must be set before the SAVE service call.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.SAVE", null, this, Podcast_1585200335_c5c849a701_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", "Podcast_1585200335_c5c849a701_playlist.json");
        Podcast_1585200335_c5c849a701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    // EpisodeClickListener
    @Override
    public final void onEpisodeClick(int position) {
        // Opens the episode detail screen for the tapped row; negative positions are ignored. The
        // static current playlist is set first so that screen sees the same list. The launch is
        // handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1585200335_c5c849a701_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1585200335_c5c849a701_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // EpisodeContextListener
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Builds the per-episode menu. Each entry's group id names the action: 11 download and
        // play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
        // delete, 4 share, 6 info. Its item id carries the position, which onContextItemSelected
        // reads back. Remote episodes not yet downloaded get cache-driven entries; the rest get
        // player-state entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean currentTrack;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            // Download is offered unless the episode is queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while it
                            // streams.
                            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The tapped row is the service's current track only when the service holds
                    // this playlist and position is its current index.
                    currentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need a current track that is playing or paused, and rewind
                    // also needs a position above 0. Otherwise rewind appears when the cache holds
                    // saved progress above 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    currentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads playlist.playerState, which syncPlaylistWithService copies
                    // from the service, instead of querying the service.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!currentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        boolean pauseVisible = playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing;
                        if (pauseVisible) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for episodes the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If access was granted and a
     * request is pending, it continues to the storage-permission step. If access was not granted,
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                        break;
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the service at the playlist's current index, or at 0 without a playlist. Prev
     * and next go to the service when it holds this playlist; otherwise they only move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    logPodcastEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the
                // new mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                return;
            }
        }

    }

    /**
     * The menu item id is the episode position set in onCreateEpisodeContextMenu, and -1 goes to
     * the base class. Groups 1 to 3 need write-settings access first and storage permission
     * second, so without write-settings access the settings screen opens before anything else.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Falls back to the activity name when the description is empty. Errors are
                    // reported with a toast and no share sheet.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, sourceId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    boolean result = false;
                    switch (menuItem.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                                    // A fresh request code keeps this episode's play PendingIntent
                                    // from matching an earlier one with different extras.
                                    int requestCode = IdGenerator.nextId();
                                    PendingIntent pi = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            // When the cache service is not bound, the same
                                            // request goes as a DOWNLOAD intent to a started
                                            // service, carrying the play PendingIntent as
                                            // AUTOPLAY_INTENT.
                                            audioCacheService.download(item.uri, false, true, pi);
                                        } else {
                                            intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", item.uri);
                                            intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                                            intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        logPodcastEvent();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false);
                                    } else {
                                        intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                                        startService(intent);

                                    }
                                }
                            }
                            break;
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(position);
                            logPodcastEvent();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the position is the service's current
                            // track of this playlist; otherwise the selection is consumed with no
                            // effect.
                            if (audioService != null && playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    result = true;
                                }
                                if (result) {
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    result = true;
                                }
                                if (result) {
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 18:
                            if (playlist != null) {
                                // For the current track, the service seeks to 0 and the stored
                                // progress is reset. For other tracks, only the stored progress is
                                // reset to 0. The list is then redrawn.
                                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                    result = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    result = true;
                                }
                                if (result) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // AudioCacheServiceReceiver shows a toast when a DELETED broadcast names
                        // an episode of this playlist.
                        case 19:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(item.uri);
                                    } else {
                                        intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", item.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
                // Only marks the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            gettingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores saved dialog and menu state, and reads the auto-play extra. It
     * then chooses how the playlist arrives: a manager load for expandable playlists, an in-place
     * build from resource arrays otherwise, or nothing when the manager is already busy. Services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585200335_c5c849a701_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = ActivityIdResolver.getActivityId(this);
        }
        boolean getTrackInfo;
        if (savedState != null) {
            getTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A fetch that was under way also counts as wanting track info.
                getTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast_1585200335_c5c849a701_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays. An expandable list goes through the
            // manager; a plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585200335_c5c849a701_track_types, R.array.Podcast_1585200335_c5c849a701_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. When the
                // info dialog was showing or a fetch was pending, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            } else { // Nothing to load or expand: build the static playlist here
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast_1585200335_c5c849a701/podcast_playlist_8";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast_1585200335_c5c849a701_track_files, R.array.Podcast_1585200335_c5c849a701_track_titles, R.array.Podcast_1585200335_c5c849a701_track_descriptions, R.array.Podcast_1585200335_c5c849a701_track_types);
                trackBuilder.type = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701_Episode";
                playlist = trackBuilder.build();
                bindAdapter();
            }
        } else {  // Playlist manager is already loading or expanding the playlist
            // On a fresh start while the manager is busy, both flags are recomputed; after
            // recreation they come from the saved state.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585200335_c5c849a701_track_types, R.array.Podcast_1585200335_c5c849a701_track_files);
            }
            if (Podcast_1585200335_c5c849a701_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 2 builds the info dialog and keeps its view in trackInfoView so onPrepareDialog can fill
     * it. Id 3 builds the indeterminate progress dialog shown during a fetch. Activity-managed
     * dialogs are created once and reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes dialog 3, so it is rebuilt on the next
                // showDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    /**
     * The share item stays only when showShareAction is set, and the refresh item only when
     * needRefreshAction is. A progress request that arrived before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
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
     * Unbinding and receiver removal happen in onStop; here only the fetch task is cancelled and
     * references are cleared.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for every case that sets handled. The shuffle items and unknown ids fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the current episode only when the service holds this playlist and an
                    // index is current; otherwise a "no current track" toast is shown.
                    if (servicePlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1585200335_c5c849a701_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1585200335_c5c849a701_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so it survives the adapter rebinding after
                // the expansion.
                saveListIndex();
                expandPlaylist();
                logPodcastEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String messageText = "";
                // Share text comes from the service's now-playing text plus the current uri.
                // Failing that, it uses the local current item, and failing that, the activity
                // name. A now-playing text equal to the no_track string is not used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (!(description == null || description.length() <= 0 || description.equals(getString(R.string.no_track)))) {
                        messageText = getString(R.string.listening_to, description);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeTrack(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, sourceId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", messageText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode1 = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onPause precedes onStop and onDestroy, so the scroll position and player state are saved
     * whenever the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        configRetained = false;
    }

    /**
     * Id 2 copies the stored fields into the info view, hiding each row's heading, separator and
     * text when its field is empty. Id 3 starts the fetch for gettingTrackItem, and showTrackInfo
     * is the method that swaps this dialog for id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String titleText = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        // An empty or missing title shows the track_has_no_title text.
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(titleText);
                    }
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text is laid
                                // out, since ScrollView clamps a scroll to its current content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

            // A live stream whose uri differs from lastBadHtml gets a stream metadata task, and
            // one matching it opens the dialog at once with empty info. Bundled assets are read
            // through an asset file descriptor. Anything else goes to RemoteInfoTask with its uri.
            case 3:
                // Copied to a final local, so the tasks below keep this item even after
                // showTrackInfo or the cancel handler clears the field.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackItem = item;
                            MetadataTask.DownloadListener streamCallback = new Podcast_1585200335_c5c849a701MetadataListener(this, item);
                            MetadataTask task = new MetadataTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    // Fills title, artist, album, year and description from the tags, then shows
                    // the info dialog.
                    TrackInfoCallback callback = new Podcast_1585200335_c5c849a701TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With playlist folder "audio" and uri "ep1.mp3", the asset path is
                            // "audio/ep1.mp3"; a null or empty folder uses the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Podcast_1585200335_c5c849a701ShowTrackInfoTask(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Reached only with no item to fetch. The progress dialog is removed instead of
                // being left open, and the failure is reported.
                if (mainHandler != null) {
                    mainHandler.post(new Podcast_1585200335_c5c849a701TrackInfoErrorTask(this));
                }
                break;

            default:
        }
    }

    /**
     * Uses the same condition as the goto_current_track handler, so the item is shown only when it
     * can act.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (servicePlaying && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes. An empty grantResults (an
     * interrupted request) or a denial applies nothing. The pending fields are cleared for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when returning to a stopped activity, and only for expandable playlists. An EXPANDED
     * status triggers a new expansion, and SAVED a reload with a 24-hour age limit. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1585200335_c5c849a701_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks that the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is read from the live ScrollView only
     * while the info dialog is showing; otherwise "TrackInfoScrollY" is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The binding flags stop a second bind while one is pending. AudioService is only bound, while
     * AudioCacheService is both started and bound with BIND_IMPORTANT, so the started cache
     * service keeps running after onStop unbinds it. Each receiver is registered once and kept
     * until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this, AudioService.class);
            // The same player type 2 as in the play intents.
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheServiceBound && !audioCacheServiceBinding) {
            audioCacheServiceBinding = true;
            Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheServiceBound && audioCacheService != null) {
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast_1585200335_c5c849a701_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the playlist back unless the manager is still busy with it.
        if (playlistExpandable && !Podcast_1585200335_c5c849a701_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioSource(null);
        }
        // Saved before unbinding, while audioCacheService still refers to the bound service.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheServiceBound || audioCacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // Dropped so setStatusText and the seek-bar code look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 is treated as no swatch and leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarRgb) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Walks the playlist off the main thread and repairs cache entries. It checks downloaded state
     * against files on disk, restarts queued downloads, resets leftover playing or streaming
     * statuses, and takes the current episode's status from the service. It returns whether
     * anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        // Taken on the main thread when the task is created, so later changes to the activity's
        // fields do not affect a run in progress.
        private final Playlist playlist = Podcast_1585200335_c5c849a701.this.playlist;
        private final AudioCacheService audioCacheService = Podcast_1585200335_c5c849a701.this.audioCacheService;
        private final AudioService audioService = Podcast_1585200335_c5c849a701.this.audioService;

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // externallyMounted gates whether entries keep their downloaded state;
                // downloadAllowed gates restarting queued downloads.
                boolean externallyMounted = StorageUtils.isStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
                AudioItem currentItem;
                if (audioService != null) {
                    boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (servicePlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is what items are compared against when the service
                        // holds another playlist.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; index += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String cacheFileUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.contains(cacheFileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheFileUri);
                                if (cacheItem.downloaded) {
                                    // Downloaded entries lose their downloaded flag when storage is
                                    // unmounted or the file is gone.
                                    if (!externallyMounted || !isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(cacheFileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Example: an entry with status DOWNLOADED but its flag unset
                                    // becomes NONE when its file is gone, or gets the flag set
                                    // when the file exists. Either way the list is marked changed.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (!externallyMounted || !isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
                                            audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.NONE);
                                        } else {
                                            audioCacheService.setFlag(cacheFileUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only remote, non-live episodes are downloaded again, and
                                // download is called from this background thread.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A leftover PLAYING or STREAMING status is reset to STOPPED
                                    // unless this episode is the service's current one.
                                    if (!servicePlaying || !isCurrent) {
                                        audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (servicePlaying) {
                                if (isCurrent) {
                                    // The current episode is marked STREAMING or PLAYING while
                                    // playing, and PAUSED while paused. changed is set even when
                                    // the status was already the same, so the list redraws on each
                                    // sync during playback.
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {  // Audio service not connected: only sync the cache status
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; index += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String cacheFileUri = item.uri;
                            if (audioCacheService.contains(cacheFileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheFileUri);
                                if (cacheItem.downloaded) {
                                    if (!externallyMounted || !isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(cacheFileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (!externallyMounted || !isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
                                            audioCacheService.setStatus(cacheFileUri, CacheItem.CacheStatus.NONE);
                                        } else {
                                            audioCacheService.setFlag(cacheFileUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds. Cancelled tasks and
            // unchanged results leave the list as is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Status changes redraw the list, and a reloaded cache file restarts the sync. Deletions of
     * this playlist's episodes and non-empty error messages show toasts. DOWNLOADED and
     * ALREADY_IN_CACHE reach the final else through the negated test.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                    // An unknown uri gives indexOfUri -1, so only episodes of this playlist
                    // produce the toast.
                    if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1585200335_c5c849a701.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
                    String from = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                    // Only the two cache files this activity uses trigger a resync.
                    if (from != null && (from.equals("audio_cache.dat") || from.equals("Podcast_1585200335_c5c849a701_cache.dat"))) {
                        startCacheSync();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                        // Empty or missing messages are dropped.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast_1585200335_c5c849a701.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
        }
    }

    /**
     * Every action is ignored unless the service holds this playlist. State changes redraw the
     * list, position changes move the seek bar when it exists, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                    intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int currentPosition = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        updateTimeCurrentText(formatTime(currentPosition));
                    }
                } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }


    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both actions are matched with no further
     * handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * LOADED and EXPANDED both replace the current playlist, reapply the stored repeat and shuffle
     * modes, sync with the service and rebind the adapter. LOADED also saves the result back, and
     * EXPANDED ends the refresh progress. NOT_LOADED starts an expansion instead, and
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced: the service is updated only if it held
                // no playlist or the one being replaced.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1585200335_c5c849a701_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's current playlist replaces this one. The stored repeat mode and
                    // shuffle are reapplied before the service and adapter see it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindAdapter();
                    // Saves the list with the reapplied modes through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast_1585200335_c5c849a701.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for LOADED, this is decided against the outgoing playlist. No save call
                // follows here; expandPlaylist sends EXPAND with SAVE_AFTER_EXPANDING set.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1585200335_c5c849a701_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast_1585200335_c5c849a701.this.supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for this action
            } else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
