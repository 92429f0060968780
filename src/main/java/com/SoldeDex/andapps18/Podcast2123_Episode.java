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
 * This activity shows information and provides controls (download, stream, stop, pause, play, goto playing track etc.) for a single
 * Podcast episode.
 */
public class Podcast2123_Episode extends AndromoActivity
{
    // The ID that Analytics uses for this activity
    int activityId = -1;

    // Whether downloading is enabled in this app
    private static boolean downloadEnabled = true;

    // Background color of the toolbar at the top
    private int toolbarColor;

    // Checks whether the parent activity is reachable
    private static ParentChecker helper = new ParentChecker();

    // Service and service connections
    private AudioService audioService = null;
    /**
     * serviceBinding is true from the bind request until onStop. It keeps onStart from binding
     * twice while a connection is pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;

    // Broadcast receiver to use to listen in to broadcasts from the audio service and file downloader
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Broadcast receiver for the audio cache
    private AudioCacheServiceReceiver audioCacheReceiver;

    // The broadcast manager which is used for registering and unregistering the receivers
    private LocalBroadcastManager broadcastManager;

    // The audio cache helps to cache necessary data about streamed audio files
    private boolean cacheBindRequested;
    /**
     * Set only by cacheConnection, and cleared in onStop and on disconnect.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound;

    // The handler for delayed UI updates
    private final Handler handler = new Handler();

    // The playlist for this episode, is set in onStart, onCreate, onNewIntent() or when the audio service connects
    private Playlist playlist = null;

    // Index of the track that this activity is linked to (-1 means no or unknown track)
    private int trackIndex = -1;

    // Whether sharing is enabled in this app
    private boolean shareEnabled = true;

    // Default setting for playing the episode, read from the preferences
    private PlayerType streamMode = PlayerType.STREAM;

    // UI
    private TextView statusText;        // Text shown near the running time of the file (e.g. "Cancelled", "Downloading" etc.)
    private ImageButton playButton;     // 'Play Now' button shown when player is paused or stopped
    private ImageButton pauseButton;    // 'Pause' button shown when player is running
    private View buttonsView;                       // View holding the playButton and pauseButton
    private SeekBar seekBar;            // Seekbar showing the playback position of the current file
    private ProgressBar downloadProgress;           // Secondary progressbar showing download progress of current file (not always used)
    private MenuItem gotoTrackItem;     // 'Go to Playing Track' item
    private MenuItem downloadItem;      // 'Download' item (not always shown)
    private MenuItem cancelDownloadItem;            // 'Cancel Download' item (not always shown)
    private MenuItem deleteItem;        // 'Delete' item (not always shown)
    private TextView currentTimeText;   // Text view displaying the current playback time of the file (progressing along with playback)
    private TextView totalTimeText;     // Text view displaying the total duration time of the file (is static, does not change)
    private PlayClickListener playClickListener = new PlayClickListener();  // The play button click listener
    private PauseClickListener pauseClickListener = new PauseClickListener();       // The pause button click listener
    private int textColor = 0xdfffffff;    // The foreground color of the player controls and texts
    private boolean blinkVisible;
    /**
     * Each tick flips the current time text, so a paused track's time blinks. stopBlinking forces
     * the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    ///////////////////////////////////////////////////////////////////////////
    /// MAIN OVERRIDES
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast2123_activity_title);

        // Inflate audio controls (play/pause/progressbar etc.)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub is replaced by its layout once inflated, so it is found only on the first
        // inflation.
        if (stub != null)
        {
            // Set the layout resource and inflate the audio controls
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the ids defined in episode_controls instead of giving the inflated root
            // a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up here and again in setPlayNowPauseVisibility if still missing. Each
        // is registered for the context menu, so a long press shows the playback and download
        // options.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The analytics ID is resolved only once per instance.
        if (activityId == -1)
            activityId = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast2123");

        // Restore state (track index)
        if (savedInstanceState != null)
        {
            // Restore track index
            trackIndex = savedInstanceState.getInt("Track");

            // Load track
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // If we have a playlist but no track index, check if we have a valid index from the intent
        if (playlist != null && trackIndex == -1)
        {
            // This branch runs only when a playlist is already set. Otherwise onStart loads the
            // playlist and reads TRACK_INDEX from the intent.
            Intent intent = getIntent();
            if (intent != null)
            {
                // Get the track index to load from the intent, if available
                int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);

                // Remember this playlist
                playlist = Podcast2123_PlaylistManager.getCurrentPlaylist();

                // Load track
                loadTrack(trackIndexFromIntent);
            }
        }

        // Load content ad
        AdLoader.load(Podcast2123_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default text color of the theme
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store the dynamic menu items for later, allowing for faster manipulation in onPrepareOptionsMenu
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.download:
                // Cache the file without autoplay
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileName(), false);
                else
                {
                    // Without a bound cache service the request goes as an intent. AUTOPLAY false
                    // only stores the file.
                    Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                // Cancel needs the bound service. There is no intent fallback, so without the
                // service this item does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                break;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Create a text message to share
                String textToShare = "";
                // Without a playlist, the page title is shared.
                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    // Get info from the playlist
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Example: title "Ep 5", artist "Artist", album "Album" and a parsable
                        // date give "Ep 5 (Artist, Album, " plus the abbreviated date and ") ",
                        // followed by the track URL. With only a date, no comma precedes it. An
                        // unparsable date is left out.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            title += " (";
                            if (hasArtist)
                            {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                title += album;
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            title += ")";
                        }
                        textToShare = title + " ";
                        textToShare += track.uri;
                    }

                    // Create text message to share
                    shareText = textToShare;
                }
                Intent newIntent = new Intent(android.content.Intent.ACTION_SEND);
                newIntent.setType("text/plain");
                // R.string.listening_to wraps the text, and the share is plain text only.
                newIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(newIntent);
                break;
            case R.id.stop:
                // Stop and rewind act only while the service holds this playlist.
                // isPlaylistPlaying also makes sure audioService is non-null for the seekTo in the
                // rewind case.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistPlaying())
                {
                    // Go to beginning of file
                    audioService.seekTo(0);

                    // Store position in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setProgress(currentTrack.uri, 0);
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        // The bar is reset only when the rewound track is the shown one, because
                        // the bar shows the shown track's position.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // getCurrentIndex gives -1 when the playlist has no current track, which gets
                    // a toast instead.
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1)
                        loadTrack(playingIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the 'goto current track' option
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Go to Playing Track appears only when the service holds this playlist, the
                // playlist has a current track, and that track isn't the shown one.
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isServicePlaylist && playingIndex != -1 && playingIndex != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // Update download options
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            // Does the current file need download?
            String file = getCurrentFileName();
            AudioItem track = playlist.getItem(trackIndex);
            // Download options apply only to remote tracks without a cached copy.
            boolean needsDownload = track != null && track.isRemote() && !audioCacheService.isDownloaded(file);

            if (downloadItem != null)
                downloadItem.setVisible(needsDownload && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentFileName()));
        }
        else
        {
            // Hide download options
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Remember the latest intent
            setIntent(intent);

            // Load the latest playlist
            Playlist playlist = Podcast2123_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the one already shown.
            if (playlist != null)
                this.playlist = playlist;

            // Load the item to show
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without TRACK_INDEX the shown track stays. loadTrack also ignores an index that has
            // no item.
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        //
        // Load track info
        //
        if (playlist == null)
            playlist = Podcast2123_PlaylistManager.getCurrentPlaylist();
        // A track index kept from before, including one restored from saved state, takes
        // precedence over TRACK_INDEX from the intent.
        if (playlist != null)
        {
            // Load the track from the preserved track index, or try to get the index from the intent
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read common playing mode from the preferences. This may be modified locally, but the preset is this
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        //
        // Connect to audio service
        //
        if (!serviceBound && !serviceBinding)
        {
            // Bind service, communication will happen on intents sent to the service
            serviceBinding = true;
            // serviceBinding is set first so a later onStart before the connection arrives doesn't
            // bind again. onStop unbinds and clears both flags, bound or still pending.
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this page checks in STATE_CHANGED broadcasts and sets on
            // the service with the playlist, so all of them must stay the same.
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Connect to cache service
        //
        if (!cacheBound && !cacheBindRequested)
        {
            // Bind service to communicate, start service 'application-wide', not dependent on this activity
            cacheBindRequested = true;
            // startService before bindService keeps the cache service running after this page
            // unbinds in onStop, so downloads go on. BIND_IMPORTANT raises its priority while the
            // page is bound.
            Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When the page is already bound, the cache files are reloaded here instead of in
            // cacheConnection. Both file names must match the ones loaded there.
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast2123_cache.dat");
        }

        //
        // Listen to broadcasts from the audio service & file downloader
        //
        if (audioReceiver == null)
        {
            // Create and register receiver for listening to audio service broadcasts
            IntentFilter audioListeningFilter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
            audioListeningFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioListeningFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
            audioListeningFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
            audioListeningFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
            audioListeningFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioReceiver = new AudioServiceReceiver();
            // Each receiver is created only when its field is null, and onStop unregisters it and
            // nulls the field again, so every start registers exactly one of each. Through
            // LocalBroadcastManager only broadcasts sent in this process arrive.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioListeningFilter);
        }
        if (fileDownloaderReceiver == null)
        {
            // Create and register receiver for listening to file downloader broadcasts
            IntentFilter fileDownloaderListeningFilter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderListeningFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
            fileDownloaderListeningFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
            fileDownloaderListeningFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
            fileDownloaderListeningFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderListeningFilter);
        }

        if (audioCacheReceiver == null)
        {
            // Create and register receiver for listening to audio cache broadcasts
            IntentFilter audioCacheListeningFilter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
            audioCacheListeningFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
            audioCacheListeningFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheListeningFilter);
        }

        // Seek bar setup runs after the receivers exist. It does nothing until the audio service
        // connects, and onServiceConnected calls it again then.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(Podcast2123_Episode.this, audioCacheService);

        //
        // Unbind audio service
        //
        if (serviceBound || serviceBinding)
        {
            // Unbinding happens when bound or when a bind is pending. The flags and the reference
            // are reset so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        //
        // Unbind cache service
        //
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        //
        // Unregister broadcast receivers
        //
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Blinking starts again when the service reconnects on the next start.
        stopBlinking();

        // Clear UI
        statusText = null;
        // The view is dropped so getSeekBar and setupSeekBar look it up again on the next start.
        // statusText is likewise found again by setStatusText and updateStatusForState.
        seekBar = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The track index is saved under "Track", the key onCreate reads back. -1 means no track
        // was shown.
        super.onSaveInstanceState(outState);

        // Remember the shown track
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            // These IDs match the ones added in onCreateContextMenu. Stream, Play, and
            // Download-and-play with a track leave through break to reach the analytics call; the
            // rest return directly.
            case 14: // Stream
                playTrack(PlayerType.STREAM);
                break;
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Each deferred play intent gets a fresh request code, and PendingIntents
                        // that differ in request code are kept apart by the system.
                        int deferredIntentRequestCode = IdGenerator.nextId();
                        PendingIntent deferredIntent = Podcast2123.createPlayPendingIntent(this, playlist, trackIndex, track.title, deferredIntentRequestCode);

                        // Directly communicate with the cache service and wait for the download to finish
                        if (audioCacheService != null)
                            audioCacheService.download(getCurrentFileName(), false, true, deferredIntent);
                        else
                        {
                            // Without a bound cache service the same request goes as an intent,
                            // carrying the deferred play intent under AUTOPLAY_INTENT like the
                            // direct downloadAndPlay call.
                            Intent requestIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            requestIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
                            requestIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
                            requestIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", deferredIntent);
                            startService(requestIntent);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or a track. The selection is consumed without
                // any action.
                return true;
            case 12: // Download
                // Cache the file without autoplay
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileName(), false);
                else
                {
                    intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            case 19: // Delete
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case 17: // Stop
                if (isPlaylistPlaying())
                {
                    Intent i = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistPlaying())
                {
                    // Go to beginning of file
                    audioService.seekTo(0);

                    // Store position in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 16: // Pause
                // Pause applies only while the service is on the shown track.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 15: // Play
                playTrack(streamMode);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics title (result not used)
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing to do without a menu
        if (menu == null)
            return;

        // Set the menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The whole menu needs the cache service and a playlist. Without them only the header
        // title is set.
        if (audioCacheService != null && playlist != null)
        {
            // Does the current file need download?
            AudioItem track = playlist.getItem(trackIndex);
            boolean needsDownload = track != null && track.isRemote() && !audioCacheService.isDownloaded(getCurrentFileName());
            if (!needsDownload)
            {
                // Show playback options, but only when it makes sense (e.g. don't show play in these cases)
                if (audioService == null)
                {
                    // audioService is null here, so isCurrentTrackPlaying() is false and the OR
                    // stops before audioService.isPlaying(). Play is therefore always added in
                    // this branch.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // Play is offered when the service is elsewhere or not playing, Pause only
                    // while it plays the shown track, and Stop while it plays or has paused that
                    // track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (downloadEnabled && canDownload(getCurrentFileName()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileName()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                if (canStream(getCurrentFileName()))
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                // isCurrentTrackPlaying() is true only with a non-null service, so it also guards
                // the audioService calls after it.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only once the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete depends only on a cached copy existing.
            if (audioCacheService.isDownloaded(getCurrentFileName()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// CUSTOM ACTIVITY OVERRIDES
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch)
    {
        // -1 means there is no background swatch. The controls and header then keep their colors,
        // but the text color is still applied, where -1 falls back to the theme color.
        if (backgroundSwatch != -1)
        {
            toolbarColor = backgroundSwatch;
            LinearLayout tools = (LinearLayout) findViewById(R.id.music_controls);
            if (tools != null)
                tools.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textSwatch);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load content ad
        AdLoader.load(Podcast2123_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast2123_activity_title);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// THIS ACTIVITY'S CUSTOM METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Handler for the Play button
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playTrack(streamMode);

            // Analytics title (result not used)
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handler for Pause button.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Shows the title, date, description and duration of the item in the UI and updates the controls and menus.
     *
     * @param item The item holding this info
     */
    private void applyAudioItemInfoToUI(AudioItem item)
    {
        // Get track info
        final String title = item.title;
        final String description = item.description;
        String pubDate = "";
        // A parsable date is shown relative to now at minute resolution, with abbreviated units
        // and month. An unparsable date is shown as stored.
        if (item.date != null && item.date.length() > 0)
        {
            Date d = DateParser.parse(item.date);
            Date today = new Date();
            if (d != null)
                pubDate = (DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
            else
                pubDate = item.date;
        }

        // Artist info is not shown
        String artist = "";

        // Show info in text fields
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        // Show 'x of y' info
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // trackIndex is zero-based, so index 2 in a 10-item playlist shows as 3 of 10 through
            // x_of_y.
            String subtitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(subtitle);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null)
            trackText.setVisibility(View.GONE);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
                dateText.setVisibility(View.GONE);

        }

        //
        // Show description
        //
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);

        //
        // Show or hide the artist section
        //
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Set the status text to the current download status
        updateCacheStatus(item.uri);

        // Reset the download progress bar if we're not currently downloading
        if (getDownloadStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Initialize progress bar max
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            // The item duration is in seconds and the seek bar works in milliseconds. For example,
            // 95 s gives a max of 95000, while formatSeconds(95) fills the total time label.
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Restore progress position
        restoreSeekProgress(item.uri);

        // Update menu
        updateGotoTrackMenu();

        // Update 'delete' menu items etc.
        updateMenuItems();

        // Update the Play and Pause buttons
        updatePlaybackUi();

        // Analytics title for this track (result not used)
        String analyticsTitle = getActivityTitleForAnalytics();
        analyticsTitle = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
    }

    /**
     * Called when a track has changed - loads the new track
     *
     * @param index The index of the playlist's item that needs to be loaded
     */
    private void loadTrack(int index)
    {
        if (playlist != null)
        {
            // Load the track from the playlist if available
            AudioItem track = playlist.getItem(index);

            // trackIndex changes only when getItem returns an item for the index, so an index
            // without an item leaves the page as it was.
            if (track != null)
            {
                // Remember index of this track
                trackIndex = index;

                // Show track info in UI
                applyAudioItemInfoToUI(track);
            }
        }
    }

    /**
     * Shows a short status text to the user.
     *
     * @param status The text to update the status field
     */
    private void setStatusText(String status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * Plays the current track: directly, from the cache, by streaming or after downloading it, depending on the
     * track and the player type. Preserves any seek position for the current file.
     */
    private void playTrack(PlayerType playerType)
    {
        // Check if we have audio items in this playlist
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hand this playlist to the audio service
        if (audioService != null)
        {
            // The playlist and player type 2 go to a connected service before any PLAY intent
            // below is sent. When the service isn't bound yet, only the intents carry the request.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // Get the audio file associated with our current track
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        // Play from resources?
        if (track.isAsset() || track.isLocalFile())
        {
            // Start playing via the Audio Service
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            // The seek bar holds milliseconds, so SEEK_TO resumes where the bar shows. The same
            // value is written to the cache so it survives leaving the page.
            int seekTo = getSeekPosition();
            intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);

            // Update cached position
            if (audioCacheService != null)
                audioCacheService.setProgress(track.uri, seekTo);

            // Play the file
            updateStatusForState(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        // Play from external resources?
        if (track.isExternalResource())
            return;

        // Remote file, select if streaming or caching
        if (track.isRemote())
        {
            // Check if we have a cache
            if (audioCacheService == null)
            {
                // Cache needed for streaming, notify user
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                // Remote tracks can't start without the cache service, because every path below
                // reads or writes it.
                return;
            }

            // Item is in cache?
            if (audioCacheService.isDownloaded(track.uri))
            {
                // Start playing
                Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);

                // Update cached position
                audioCacheService.setProgress(track.uri, seekTo);

                // Play the file
                CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                // STREAMING is shown only when the service is already streaming this very file.
                // Otherwise a cached copy counts as PLAYING.
                updateStatusForState(status);
                startAudioService(intent);
                return;
            }

            // Item needs streaming or download
            if (playerType == PlayerType.STREAM)
            {
                // Start playing
                Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);

                // Update cached position
                audioCacheService.setProgress(track.uri, seekTo);

                // Play the file
                CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                // Here it is the other way round: PLAYING is shown only when the service already
                // plays this file from a local copy, and STREAMING otherwise.
                updateStatusForState(status);
                startAudioService(intent);
            }
            else
            {
                // Start download to play the file when it is ready
                if (canDownload(track.uri))
                {
                    // Any player type other than STREAM downloads the file with autoplay instead.
                    // Nothing happens when canDownload reports the file queued, downloading,
                    // downloaded or playing.
                    String filename = track.uri;
                    if (filename != null && filename.length() > 0)
                    {
                        // Check if the external storage is available
                        if (StorageUtils.isExternalStorageAvailable())
                        {
                            // Download
                            audioCacheService.setProgress(track.uri, getSeekPosition());
                            // The seek position is stored just above, before the download starts,
                            // so autoplay can begin there. A false return from download means the
                            // download was not started.
                            if (!audioCacheService.download(filename, false, true, Podcast2123.createPlayPendingIntent(this, playlist, trackIndex, track.title, IdGenerator.nextId())))
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Toggles the player's play and pause buttons.
     *
     * @param playing True to show only the pause button, false to show only the play button
     */
    private void setPlayNowPauseVisibility(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // Tapping the whole buttons area does what the visible button does: it pauses while
        // playing and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the cache status of the given file.
     */
    private void updateCacheStatus(String path)
    {
        if (audioCacheService != null)
        {
            // Update the current status
            updateStatusForState(audioCacheService.getStatus(path));
        }
    }

    /**
     * Updates the visibility of the 'Download', 'Cancel Download' and 'Delete' menu items for the current file.
     */
    private void updateMenuItems()
    {
        // menusChanged collects real visibility changes, so the options menu is rebuilt only when
        // something differs.
        boolean menusChanged = false;
        if (audioCacheService != null && playlist != null)
        {
            String file = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean needsDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(file);

            if (downloadItem != null)
            {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = needsDownload && canDownload(file);
                if (currentlyVisible != shouldBeVisible)
                {
                    menusChanged = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = needsDownload && isDownloading(file);
                if (currentlyVisible != shouldBeVisible)
                {
                    menusChanged = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null)
            {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileName());
                if (currentlyVisible != shouldBeVisible)
                {
                    menusChanged = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                menusChanged = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                menusChanged = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                menusChanged = true;
                deleteItem.setVisible(false);
            }
        }

        // Refresh action bar to reflect the new download menu options
        if (menusChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * @param path The path to the file to get the status for
     * @return The file's cache status
     */
    private CacheItem.CacheStatus getDownloadStatus(String path)
    {
        return audioCacheService == null ? CacheItem.CacheStatus.NONE : audioCacheService.getStatus(path);
    }

    /**
     * @param status The status to show as text to the user
     */
    private void updateStatusForState(CacheItem.CacheStatus status)
    {
        // Get the status field if needed
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        // STOPPED and READY clear the text. Every other status shows its own text from toText.
        if (statusText != null)
        {
            // Clear the status text when stopped or ready
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * @param path The path to the file to test
     * @return True when the cache allows queuing this file, false if not
     */
    private boolean canDownload(String path)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(path);
        // Blocks a second request for a file that is queued, downloading, downloaded or playing.
        // Every other status, including NONE, CANCELLED and ERROR, allows it.
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * @param path The path to the file to test
     * @return True when the cache allows streaming this file, false if not
     */
    private boolean canStream(String path)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(path);
        // Streaming is offered unless the file is already streaming, downloading, downloaded,
        // playing or paused. Unlike canDownload, QUEUED still allows it.
        return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
    }

    /**
     * @param path The path to the file to test
     * @return True when the file is queued or being downloaded, false if not
     */
    private boolean isQueuedOrDownloading(String path)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(path);
        // The options menu and the context menu use this to offer Cancel for QUEUED files too.
        // updateMenuItems uses isDownloading, which leaves QUEUED out.
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * @return True if the audio service has this playlist
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return True when the audio service has this playlist and is on the shown track
     */
    private boolean isCurrentTrackPlaying()
    {
        // True only with a connected service that holds this playlist and sits on the shown index.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * @return True when the shown track is the playlist's current track
     */
    private boolean isCurrentTrack()
    {
        // Uses the playlist's own current index and doesn't consult the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * @param path The path to the file to test
     * @return True if the file is being downloaded
     */
    private boolean isDownloading(String path)
    {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(path) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * @return The URI of the shown track's file, or an empty string if there is none.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            // An empty string rather than null when there is no item, so callers can pass it
            // straight to the cache service and to equals checks.
            return item == null ? "" : item.uri;
        }

        return "";
    }

    /**
     * Called to enable or disable the Go To Track menu option
     */
    private void updateGotoTrackMenu()
    {
        if (gotoTrackItem != null)
        {
            boolean showGotoTrack = gotoTrackItem.isVisible();
            // Shown while the service holds this playlist and the playlist's current track isn't
            // the shown one. The menu is invalidated only when visibility actually changes.
            boolean shouldShowGotoTrack = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (showGotoTrack != shouldShowGotoTrack)
            {
                gotoTrackItem.setVisible(shouldShowGotoTrack);

                // Refresh action bar to reflect such changes of the menu options
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * @param seekPosition The position to update the UI
     */
    private void setCurrentTimeText(String seekPosition)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(seekPosition);
    }

    /**
     * @param totalTime The time to display
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Restores the seek position of the given file from the cache.
     *
     * @param filePath The path to the track to restore
     */
    private void restoreSeekProgress(String filePath)
    {
        if (audioCacheService != null)
        {
            int seekPos = audioCacheService.getProgress(filePath);
            // A stored position of 0 or less leaves the bar untouched.
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

    /**
     * Hides any download progress bar.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Pauses playback of the current file.
     */
    private void pausePlayback()
    {
        // Check if the shown track is the one in the audio service
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
            return;

        // Pause playing via the Audio Service
        if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
        // The cache status is set to PAUSED above. The service itself pauses only through this
        // PAUSE intent.
        Intent i = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(i);
    }

    /**
     * Returns the position in the file which should be used to either start or resume playback.
     *
     * @return The position in milliseconds
     */
    private int getSeekPosition()
    {
        // Get position to seek to in case we show a seekbar with player progress
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * @return The seekbar for the player, looked up if necessary.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * @param path The path to the file to get the cache status for
     * @return The cache status of the file, or the fallback if the cache has none
     */
    private CacheItem.CacheStatus getCacheStatus(String path, CacheItem.CacheStatus firstFallback)
    {
        // Update state if the cache has info on the file
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(path) : CacheItem.CacheStatus.NONE;
        // NONE means the cache knows nothing about the file, so the caller's fallback is shown,
        // for example PLAYING for a resource file.
        if (status != CacheItem.CacheStatus.NONE)
            return status;

        return firstFallback;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the play/pause buttons, seek bar and status text for the audio service's current state.
     */
    private void updatePlaybackUi()
    {
        // Same state handling as the STATE_CHANGED broadcast. When the service is not on this
        // track, Play is shown and nothing blinks.
        if (audioService == null)
            return;

        boolean isCurrentTrack = isCurrentTrackPlaying();
        setPlayNowPauseVisibility(isCurrentTrack && audioService.isPlaying());
        AudioService.PlayerState state = isCurrentTrack ? audioService.getState() : null;
        if (state == AudioService.PlayerState.Playing)
        {
            setupSeekBar();
            stopBlinking();
            updateStatusForState(getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlayerState.Paused)
        {
            startBlinking();
            updateStatusForState(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlayerState.Stopped)
        {
            resetSeekBar();
            stopBlinking();
            updateStatusForState(getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlayerState.Preparing)
        {
            // Buffering is shown only for a remote track with no cached copy. A cached or local
            // file starts without it.
            stopBlinking();

            // Show 'Buffering' only if the item is actually streamed
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
                    setStatusText(getString(R.string.buffering));
            }
        }
        else
            stopBlinking();
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the field, and replaces its
     * listener each time. With a live player on the shown track it shows the player's position and
     * duration in milliseconds and starts progressRunnable. Otherwise it shows the position stored
     * in the cache. Nothing happens until the audio service has connected.
     */
    private void setupSeekBar()
    {
        //Seekbar setup
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Check if the current track is playing
            boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Use current playback progress or display cached progress?
            if (audioService.isPrepared() && isCurrentTrack)
            {
                // Show current playback progress
                seekBar.setMax(audioService.getDuration());

                // Get seek position in millis
                int totalMillis = audioService.getPosition();
                String timeText = "0:00";
                if (totalMillis > 0)
                {
                    seekBar.setProgress(totalMillis);
                    timeText = TimeFormatter.formatMillis(totalMillis);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTimeText(timeText);

                // Display total duration in milliseconds
                int totalDurationMillis = audioService.getDuration();
                String toDisplay = "0:00";
                if (totalDurationMillis > 0)
                    toDisplay = TimeFormatter.formatMillis(totalDurationMillis);
                setTotalTimeText(toDisplay);

                // Keep updating the progress while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                // No playback information available; try to get seek position from cache
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    // Restore seek position and update UI
                    int totalMillis = audioCacheService.getProgress(item.uri);
                    String timeText = "0:00";
                    if (totalMillis > 0)
                    {
                        seekBar.setProgress(totalMillis);
                        timeText = TimeFormatter.formatMillis(totalMillis);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTimeText(timeText);
                }
                else
                {
                    // Nothing to display at the moment
                    seekBar.setProgress(0);
                }
            }

            // Add seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek the player. The player's own position updates call
                    // setProgress, which reports fromUser as false, so they never feed back into
                    // seekTo.
                    if (fromUser && audioService != null)
                    {
                        // Check if the current track is playing
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        // Dragging on a track the service isn't playing only moves the bar and the
                        // stored cache position. The next playTrack reads that position back
                        // through getSeekPosition.
                        if (isCurrentTrack)
                        {
                            // Seek in current track
                            audioService.seekTo(progress);
                        }

                        // Show correct time
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Update position in cache service
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Show in the right state
            setPlayNowPauseVisibility(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Adds an item to the context menu unless it is already there.
     *
     * @param itemId Menu item ID
     * @param resId  Resource string ID
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId)
    {
        // IDs already present are not added again.
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
    }

    /**
     * Updates the seek bar and time text every second while the player is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every 1000 ms only while the player plays, so a pause, a stop or a
            // lost service ends the chain. setupSeekBar starts it again. Posting on the seek bar
            // ties each tick to that view.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                // Ticks while another track plays keep the chain alive but leave this page's bar
                // alone.
                if (isCurrentTrack)
                {
                    // Get seek position in millis
                    int totalMillis = audioService.getPosition();
                    if (totalMillis > 0)
                    {
                        seekBar.setProgress(totalMillis);
                        setCurrentTimeText(TimeFormatter.formatMillis(totalMillis));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Continue while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    /// Audio Service
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Receiver class for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new state
                final String stateName = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");

                // A state broadcast only drives these controls when it comes from player type 2,
                // the playlist's current index is the shown track, and the broadcast item is the
                // same item as the playlist's current one. Any other state resets the seek bar,
                // shows Play and stops blinking, so another episode's playback never animates this
                // page.
                if (playerTypeId != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Another episode is playing, turn off controls
                    resetSeekBar();
                    setPlayNowPauseVisibility(false);
                    stopBlinking();
                }
                else
                {
                    // The current episode is playing, look at the new state name and adapt controls
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    // The state name was parsed with valueOf just above, which throws on a null or
                    // unknown name instead of falling through to these branches. The name has to
                    // be the exact name of a PlayerState constant.
                    setPlayNowPauseVisibility(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing)
                    {
                        setupSeekBar();
                        stopBlinking();
                        updateStatusForState(getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                        updateStatusForState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusForState(getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlayerState.Preparing)
                    {
                        stopBlinking();

                        // Show the 'Buffering' message only if the item is actually streamed at this point
                        if (playlist != null)
                        {
                            // Check if this track is ready for playback (no buffering message allowed then)
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }

                    // Turn GOTO menu on/off
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
                        updateGotoTrackMenu();
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action))
            {
                // Get the file the position belongs to
                String audioFileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");

                // Only handle the shown file
                if (isCurrentFile(audioFileName))
                {
                    // Positions are milliseconds, as on the seek bar. They are also stored in the
                    // cache so the page can restore them later.
                    int seekPos = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);

                    // Update seekbar progress
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                    }

                    // Update cache with this seek position
                    if (audioCacheService != null)
                        audioCacheService.setProgress(audioFileName, seekPos);
                }
            }
            else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 when the extra is missing. loadTrack ignores an index without an item.
                int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    loadTrack(newTrackIndex);
            }
            else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action))
            {
                // Show the error while connected to the audio service
                if (audioService != null)
                    updateStatusForState(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * @param path The path to check
     * @return True if the specified file is the current file, false if not
     */
    private boolean isCurrentFile(String path)
    {
        // Null and empty paths never match. So a broadcast without a file is never taken for a
        // page without a track, whose current name is the empty string.
        return path != null && path.length() > 0 && path.equals(getCurrentFileName());
    }

    /**
     * Handles connecting to and disconnecting from the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // When the reference yields no service, serviceBound stays false and nothing below
            // runs.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;

            // Refresh seek / progress bar info
            setupSeekBar();

            // Give the playlist to the service if it isn't playing another one
            if (playlist != null)
            {
                // Get audio service's last active playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none and is replaced together with player
                // type 2. When the service holds the same playlist, the page adopts the service's
                // instance, so getCurrentIndex follows the service's position.
                if (currentPlaylist == null || (currentPlaylist.size() == 0))
                {
                    // The audio service currently doesn't have a playlist, set the new playlist on the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // See if the audio service has the same playlist
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // The service contains the current playlist, use its active index
                        playlist = currentPlaylist;
                    }
                    else
                    {
                        // Update the audio service if it isn't currently preparing, playing or paused
                        boolean isServicePlayingOrPreparing = currentPlaylist.playerState == AudioService.PlayerState.Preparing || currentPlaylist.playerState == AudioService.PlayerState.Playing || currentPlaylist.playerState == AudioService.PlayerState.Paused;
                        // A different playlist replaces the service's only when that playlist is
                        // not Preparing, Playing or Paused. Connecting from this page therefore
                        // doesn't cut off running playback of another playlist.
                        if (!isServicePlayingOrPreparing)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update action bar to reflect new playlist state
                supportInvalidateOptionsMenu();

                // Update UI if currently paused on this track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // Check if the playlist's current item is the service's active item
                    if (audioService.state == AudioService.PlayerState.Paused)
                    {
                        AudioItem currentPlaylistItem = playlist.getCurrentItem();
                        // Blinking marks a paused track. It starts only when the playlist's
                        // current item is the service's current item and that index is the shown
                        // track.
                        if (currentPlaylistItem != null && currentPlaylistItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            }
            else
            {
                // Check if the audio service is playing a podcast episode and show this episode if the user doesn't have a playlist yet loaded
                Playlist currentPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the page adopts the service's playlist, but only
                // for player type 2 and only when the owner class name equals this class or the
                // owner tag occurs in its name. The page then shows the service's current track.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // See if the playlist matches our type, then load this as our playlist and trigger loading of the current index
                    String classname = Podcast2123_Episode.this.getClass().getName();
                    if (classname.equals(currentPlaylist.activityClassName) || classname.contains(currentPlaylist.classNameFragment))
                    {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Starts the audio service with the given intent and binds to it if not bound yet.
     *
     * @param playIntent The intent to start the service with
     */
    private void startAudioService(Intent playIntent)
    {
        // Starting the service before binding keeps it running after this page unbinds in onStop,
        // so playback continues when the page is left.
        startService(playIntent);

        // Check if the service is already bound
        if (!serviceBound)
        {
            // Bind service, communication will happen on intents sent to the service
            serviceBinding = true;
            // serviceBinding is set before binding so onStart doesn't issue a second bind while
            // this one is pending.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Refresh seek / progress bar info
            setupSeekBar();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// FileDownloader Service
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Receiver class for file downloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filePath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                // Progress for other files is ignored, and empty or missing paths never match.
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName()))
                {
                    long progressBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
                    // totalBytes of 0 means the size is unknown. Then only the received size is
                    // shown, and the bar is left as it is.
                    if (totalBytes > 0)
                    {
                        // Show textual progress info
                        final String msg = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(msg);

                        // Show graphical progress bar
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        // Both byte counts go through the same toProgressValue so progress and max
                        // share one scale. The bar hides once progress reaches max.
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // Show download progress in UI
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // Max not known - show only the downloaded size
                        final String msg = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(msg);
                    }

                    // Refresh 'cancel download' menu
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Remove 'cancel' menu and progress bar
                String filePath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName()))
                {
                    updateStatusForState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Do the same as when the download is cancelled, but also show download error
                String filePath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileName()))
                {
                    String error = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown as is. Otherwise the
                    // generic ERROR status text is shown.
                    if (error != null && error.length() > 0)
                        setStatusText(context.getString(R.string.error_message, error));
                    else
                        updateStatusForState(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// AudioCache Service Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Receiver class for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action))
            {
                String scope = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (scope != null && (scope.equals("audio_cache.dat") || scope.equals("Podcast2123_cache.dat")))
                {
                    // Update download menu items
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // The episode is being downloaded, adjust menu
                String file = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Podcast has downloaded, show proper status in UI etc.
                String filepath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFileName()))
                {
                    // Hide progress bar and update menu items / status of playing controls
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusForState(CacheItem.CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 stands for no player on this track. Then only the status is set and
                        // the stored position stays.
                        int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (seekPosition != -1)
                            audioCacheService.setProgress(filepath, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(filepath, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action))
            {
                String filepath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFileName()))
                {
                    // Show 'deleted' for a while, then the player state
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // The deleted text stays for 4500 ms. After that the status follows the
                        // player if one is connected, and the cache otherwise.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Update status based on playback state
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        updateStatusForState(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusForState(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        updateStatusForState(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                else if (audioCacheService != null)
                                    updateStatusForState(audioCacheService.getStatus(getCurrentFileName()));

                                // Update menu to show proper 'Delete' status
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast2123_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String filepath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFileName()))
                {
                    updateStatusForState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action))
            {
                String filepath = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFileName()))
                {
                    String error = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusText(context.getString(R.string.error_message, error));
                    else
                        updateStatusForState(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName()))
                {
                    String status = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
                    // The status extra has to be the exact name of a CacheStatus constant. Null is
                    // skipped here, but an unknown name makes valueOf throw.
                    if (status != null)
                    {
                        // Show the new cache status
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(status);
                        updateStatusForState(state);

                        // Update menu to show proper status
                        updateMenuItems();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// STATUS INFO ANIMATION
    ///////////////////////////////////////////////////////////////////////////

    // Starts blinking the current time text
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    // Stops blinking and shows the current time text
    private void stopBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            // Forced visible because stopping may land on an invisible phase.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// OTHER
    ///////////////////////////////////////////////////////////////////////////

    /**
     * (Re-)Colors the play and pause buttons and the texts of the player.
     *
     * @param color The color to apply, or -1 for the theme's color
     */
    private void applyThemeColor(int color)
    {
        // -1 asks for the theme color, a contrast to the toolbar theme's color. When the attribute
        // resolves to 0, textColor keeps its previous value, starting from the field's initial
        // color.
        if (color == -1)
        {
            int accent = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (accent != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, accent));
                textColor = color;
            }
        }
        else
            textColor = color;

        // Update colors
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        // These locals hide the fields of the same names, so this method neither sets nor needs
        // those fields.
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(textColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(textColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(textColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(textColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(textColor);
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the null check so onStop still unbinds even when the
            // reference came back empty.
            cacheBound = true;
            if (audioCacheService == null) return;

            // Load regular cache and episode's cache
            audioCacheService.setItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast2123_cache.dat");

            // Update status and download menu items
            if (playlist != null)
            {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null)
                {
                    updateCacheStatus(currentTrack.uri);
                    boolean isForTheServiceTrack = audioService != null && audioService.isPrepared() && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    // For the service's own prepared track, the live position set by setupSeekBar stands.
                    // The stored position is restored only for other tracks.
                    if (!isForTheServiceTrack)
                        restoreSeekProgress(currentTrack.uri);
                }

                // The menus are refreshed now that isCached and getStatus can be answered.
                updateMenuItems();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
