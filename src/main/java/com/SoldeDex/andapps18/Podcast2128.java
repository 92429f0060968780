/*
 * Shows one podcast's episode list and drives playback through two bound services: an audio player
 * service and an audio cache service that downloads, stores and tracks progress per episode URI.
 * The playlist is built directly from resource arrays, or, when those arrays need expanding,
 * requested from a playlist manager service; the manager answers with local broadcasts that
 * replace `playlist`, hand it to the player and rebind the list adapter. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the service fields are non-null only between those calls. Context-menu actions
 * carry the track index in the item id and the action in the group id. Track info is fetched by a
 * background task behind progress dialog 3 and then shown in dialog 2. CacheSyncTask checks cache
 * entries against files on disk and the player's live state.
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

import com.SoldeDex.andapps18.CacheItem.CacheStatus;
import com.SoldeDex.andapps18.Playlist.AdvanceMode;
import com.SoldeDex.andapps18.Playlist.PlaylistType;
import com.SoldeDex.andapps18.Playlist.RepeatMode;
import com.SoldeDex.andapps18.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and as the click and context-menu listener
 * that EpisodeAdapter calls for each row, so every row action comes back into this activity.
 */
public class Podcast2128 extends AndromoActivity 
                           implements View.OnClickListener,
                                       EpisodeAdapter.EpisodeClickListener,
                                       EpisodeAdapter.EpisodeContextListener
{
    /**
     * Gates the Download and Download-and-play context-menu entries; the Stream, Cancel download
     * and Rewind entries do not depend on it.
     */
    private static boolean downloadEnabled  = true;

    /**
     * The episode list. Its adapter is an EpisodeAdapter, created on the first updateAdapter call
     * and cast back to that type elsewhere.
     */
    protected RecyclerView recycler;
    /**
     * Used both to lay out rows and to read the first fully visible row when the scroll position
     * is saved.
     */
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then shows it. It is also kept in the saved-instance bundle so a
	 * rotation during a refresh keeps the spinner.
	 */
	private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the Refresh menu entry; playlistExpandable is true when the resource
     * arrays must go through the playlist manager rather than being built in place. Both are
     * restored from the bundle.
     */
    private boolean needRefreshAction, playlistExpandable;
    /**
     * The list shown and played. It is replaced when the manager broadcasts PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and swapped for the player's own instance in onServiceConnected when both
     * are the same playlist.
     */
    private Playlist playlist;
    private AudioSource playlistLoader;

    /**
     * Index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is consumed
     * once, either when the player connects or when updateAdapter runs with the player bound.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the player and the playlist are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    
    /**
     * Created in a field initializer, so it is bound to the thread that creates the activity;
     * background track-info callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    
    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog scrolls back to it, so the dialog keeps its place across a rotation.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. showTrackInfo fills these fields, and the bundle carries them across
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 reads it to pick the
     * fetch path. A non-null value in the saved state makes onCreate treat the start as a
     * configuration change.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared by hasNewHtml: a live stream whose URI equals this value skips the metadata
     * download and shows empty stream info. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. The OK button and cancel clear it, and onCreate passes a zero
     * max age to the playlist load when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedConfig;

    // Cache
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected of cacheConnection until onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /**
     * Set as soon as the cache service is started and bound, before the connection arrives, so a
     * second onStart in that window does not bind again. onStop unbinds when either flag is set.
     */
    private boolean cacheStarted;
    /**
     * Each receiver field is non-null only while registered; onStart registers it when null and
     * onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * At most one sync runs: each new start first cancels the previous task.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Audio service
    private AudioService audioService;  
    /**
     * Looked up lazily with findViewById and reset to null so the next use finds the current view.
     */
    private TextView timeCurrentView, trackTitleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null after onStop; progressUpdater and POSITION_CHANGED skip updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Set from the toolbar swatch; an incoming -1 keeps the previous value.
     */
    private int toolbarColor;
    /**
     * Last status text shown in the track title view. It is saved so an error message survives
     * recreation.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver and it is later passed
     * to getActivityName for the fallback share text.
     */
    int accentColor = -1;

    // Pending permission request for setting a ringtone
    private int pendingPermissionType = -1;
    /**
     * A pending ringtone request: its request code (1 to 3) and track index, with -1 in both
     * meaning none. They are stored before a permission prompt because the answer arrives later in
     * onRequestPermissionsResult or onActivityResult, and they are reset once it is handled.
     */
    private int pendingPermissionIndex = -1;
    
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Reused so that quick taps on the repeat indicator replace the toast's text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

	private int defaultToolbarColor = -536870913;
	private int defaultAccentColor = -536870913;

    /**
     * Shared by all instances; isParentReachable asks it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); 

    /**
     * serviceBinding is true from bindService until onStop; serviceBound from onServiceConnected.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Gate the ringtone, notification and alarm context-menu actions; while a flag is false,
     * selecting its action is consumed without effect.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds Share to the row context menu and lets its action run; shareMenuVisible
     * keeps the toolbar share action, which is otherwise removed.
     */
    private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

	/**
	 * The one file name used for playlist load, save and expand requests, and inside the play
	 * intent's pending load request.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast2128_playlist.json";
	/**
	 * This podcast's cache file, merged into "audio_cache.dat" each time the cache service is
	 * connected or the activity restarts with it bound.
	 */
	private static final String CACHE_FILENAME = "Podcast2128_cache.dat";
	private static final String ANALYTICS_ACTIVITYTYPE = "Podcast";
	/**
	 * A shared preferences file opened by name, so the repeat mode stored there is read and
	 * written by any code that opens the same name.
	 */
	private static final String PREFERENCES_FILENAME = "com.SoldeDex.andapps18.SoundBoardActivity";
	private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

    /**
     * These request codes also serve as pendingPermissionType; setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST = 3;

    /**
     * Kept apart from codes 1 to 3 so onActivityResult can tell the system write-settings screen
     * from the runtime permission requests.
     */
    private static final int SYSTEM_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, so every group
     * value, including the ones below, must differ from the others.
     */
    private static final int DOWNLOAD_AND_PLAY_MENUGROUP = 11;
    private static final int DOWNLOAD_MENUGROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENUGROUP = 13;
    private static final int STREAM_MENUGROUP = 14;
    private static final int PLAY_FILE_MENUGROUP = 15;
    private static final int PAUSE_MENUGROUP = 16;
    private static final int STOP_MENUGROUP = 17;
    private static final int REWIND_MENUGROUP = 18;
    private static final int DELETE_MENUGROUP = 19;
    private static final int TRACK_URI_MENUGROUP = 4;
    
	private static final int RINGTONE_MENUGROUP = 1;
    private static final int NOTIFICATION_MENUGROUP = 2;
    private static final int ALARM_MENUGROUP = 3;
	
	private static final int TRACK_INFO_MENUGROUP = 6;

    /**
     * With flags 0, an existing PendingIntent for the same request code and intent is returned
     * instead of a new one, so callers pass a fresh IdGenerator id to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

	/**
	 * Builds the service intent that plays trackIndex of this podcast. A pending load request for
	 * PLAYLIST_FILENAME travels with it. That request gets its code from IdGenerator.nextId(),
	 * because PendingIntents that differ only in extras count as the same one and would reuse old
	 * extras.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		// PLAYER_TYPE 2 matches the playerType value this activity assigns to the audio service
		// everywhere else.
		Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX", Podcast2128_PlaylistManager.getActionPrefix());
		// The title is added only when non-empty; a null or "" title leaves the extra unset.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.SoldeDex.andapps18.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast2128_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent pPlaylist = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", pPlaylist);

		return intent;
	}

    /**
     * Builds "title (album, artist, date) uri" and wraps it in R.string.listening_to. Each missing
     * part is dropped with its separator: title "Ep 1", artist "Ann", no album, a date string and
     * URI u give "Ep 1 (Ann, <date>) u". With an empty title only the URI is used, and a null item
     * gives "" inside the template.
     */
    private String describeItem(AudioItem audioItem)
    {
        String sText = "";
        if (audioItem != null) {
            sText = audioItem.title;
	        if (sText != null && sText.length() > 0) {
		        // If we have metadata, add it to the title
		        String album = audioItem.album;
		        // A part counts as present only when non-null and non-empty, so "" for artist
		        // leaves the parentheses out entirely if album and date are also empty.
		        String artist = audioItem.artist;
		        String year = audioItem.date;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        if (hasAlbum || hasArtist || hasYear) {
			        sText += " (";
			        if (hasAlbum) {
				        sText += album;
				        if (hasArtist) {
					        sText += ", " + artist;
				        }
				        if (hasYear) {
					        // The raw date string is parsed and then formatted for the device
					        // locale as an abbreviated date.
					        Date date = DateParser.parse(year);
					        sText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        }
			        } else if (hasArtist) {
				        sText += artist;
				        if (hasYear) {
					        Date date = DateParser.parse(year);
					        sText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        }
			        } else if (hasYear) {
				        Date date = DateParser.parse(year);
				        sText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        }
			        sText += ")";
		        }
		        if (sText.length() > 0) {
			        sText += " ";
		        }
		        sText += audioItem.uri;
	        } else { // No metadata, just use filename
		        sText = audioItem.uri;
		        if (sText == null || sText.length() <= 0) {
			        sText = "";
		        }
	        }
        }
        return getString(R.string.listening_to, sText);
    }

    /**
     * Returns "podcast_event": the base name lower-cased plus a suffix.
     */
    private static String analyticsEventName()
    {
        String eventName = "Podcast";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITYTYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast2128_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int accent)
	{
		// The accent argument is ignored; only a background other than -1 replaces toolbarColor.
		if (bg != -1) {
			toolbarColor = bg;
		}
	}

    @Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts stay inside the app process; all four receivers registered in onStart
        // use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast2128_activity_title);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The adapter's changes do not alter the list's own size, so RecyclerView can skip a
		// re-measure on every notifyDataSetChanged.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// True when the saved state held an in-progress track info fetch; it, or an open info
		// dialog, forces a zero max age for the playlist load below.
		boolean processingConfigChange = false;
        if (accentColor == -1)
        	accentColor = ActivityIdResolver.getActivityId(this);

        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            processingConfigChange = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
    		statusText = savedInstanceState.getString("StatusText");
    		// Puts the restored status text back into the track title view at once.
    		if (statusText != null) {
    			setStatusText(statusText);
    		}

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Check for auto play specification
        Intent intent = getIntent();
        // Only the auto-play index is taken from the launch intent; -1 when the extra is absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; the result
        // arrives through PlaylistManagerReceiver, registered in onStart. Otherwise the activity
        // either asks the manager or builds the list itself.
        if (!Podcast2128_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Decided from the track types and files arrays; an expandable list goes through the
	        // manager.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2128_track_types, R.array.Podcast2128_track_files);

	    	// Try to load the playlist if it's been less than 1 day
	        if (playlistExpandable) {
	        	// An expandable list keeps the Refresh menu entry.
	        	needRefreshAction = true;
	        	// The age limit travels to the manager as MAX_AGE_MILLISECS: DAY_IN_MILLIS
	        	// (86,400,000 ms) on a normal start, 0 during a configuration change or while
	        	// track info is open.
	        	long maxAge = processingConfigChange || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
	            requestPlaylistLoad(maxAge);
	        } else {
		        // A non-expandable list is built synchronously from the resource arrays and bound
		        // at once, with no manager round trip or broadcast.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		// The same id as in expandPlaylist, so both ways of building yield the same
	    		// playlist id.
	    		expander.id = "Podcast2128/podcast_playlist_5";
		        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast2128_track_files, R.array.Podcast2128_track_titles, R.array.Podcast2128_track_descriptions, R.array.Podcast2128_track_types);
	            resourceExpander.type = PlaylistType.MANUAL;
		        resourceExpander.shuffleMode = getShuffleMode();
	            resourceExpander.repeatMode = RepeatMode.OFF;
		        resourceExpander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2128_Episode";

		        playlist = resourceExpander.build();
		        updateAdapter();
	        }
        } else {
        	// Without saved state the flags cannot be restored, so they are recomputed from the
        	// arrays; with saved state the bundle values read above are kept.
        	if (savedInstanceState == null) {
    	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2128_track_types, R.array.Podcast2128_track_files);
            	needRefreshAction = playlistExpandable;
        	}
            // A refresh that was running before recreation keeps its spinner; it is hidden when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Podcast2128_PlaylistManager.isExpanding(this)) {
            	showRefreshSpinner();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    @Override
    public void onDelayedAdLoad()
    {
    	// Loads the ad into the same content ad layout that onCreate uses.
    	super.onDelayedAdLoad();
	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index in the activity's private preferences. commit writes
     * synchronously, so the values are on disk before onPause returns or before a refresh starts.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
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
     * Scrolls to the row stored by savePlaybackState, or to row 0 when nothing is stored;
     * updateAdapter calls it after each adapter change.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int messageId = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            messageId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            messageId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            messageId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(messageId);
    }

    /**
     * Flow for setting a sound: record the pending request, then, if the storage permission is
     * missing, prompt (with a rationale dialog when the platform asks for one); the grant comes
     * back in onRequestPermissionsResult. If it is already granted, the request code is mapped to
     * a type and applied at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = trackIndex;

        // The rationale dialog's OK button requests the permission again with
        // pendingPermissionType as the request code; Cancel, dismissal or any other button clears
        // the pending pair.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast2128.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() 
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: codes 1, 2 and 3 become the ringtone, notification and alarm types;
            // any other code sets nothing. The pending pair is then cleared.
            switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. The rationale's OK button opens this app's
     * write-settings page; the answer returns to onActivityResult as
     * SYSTEM_WRITE_SETTINGS_REQUEST, which resumes at setRingtoneWithPermission. Cancel clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch permissions page
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI limits the settings screen to this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
                            startActivityForResult(intent, SYSTEM_WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) there is no per-app write-settings permission, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) 
                : true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not read: canWriteSettings is asked directly, since the settings
        // screen can change the permission whatever it returns. Without the permission the pending
        // request is dropped.
        if (requestCode == SYSTEM_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without the service
     * the device counts as a phone and this returns false.
     */
    private boolean isNotPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone == false;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for TYPE_RINGTONE a telephony-capable device; each failure shows its own
     * toast. The work itself is done by SetRingtoneService, started with the item, playlist folder
     * and type. For example, a tablet with no telephony may set a notification sound but gets the
     * Wi-Fi toast for a ringtone.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted()) {
	        AudioItem item = null;
	        if (playlist != null) {
	            if (playlist.isValidIndex(trackIndex)) {
	                item = playlist.getItem(trackIndex);
	            }
	            if (item != null) {
	            	if (item.trackType.isLiveStream()) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	            	} else {
			            boolean isPhone = isNotPhone() == false;
			        	
			            if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);  
							intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
							// The playlist folder goes along with the item, so the service gets
							// the item together with its folder.
							intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent); 
			            } else {
			                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            }
	            	}
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
        } else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index first, then, only if the player is bound, hands over the
     * playlist and sends a play intent with the index. The item is read from the adapter at that
     * index and nothing more is sent when it is null. Without a bound player, only the current
     * index changes.
     */
    private void playTrack(int trackIndex)
    {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
        EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
    			audioService.setUseCache(true);
                
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast2128.this, audioService.getClass());
            	intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
            	if (audioCacheService != null) {
            		// The cache's stored progress for the URI becomes SEEK_TO when it is 0 or
            		// more, so a rewound track (progress 0) is sent an explicit start at 0, while
            		// a negative value sends no seek.
            		int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
                    }
            	}

            	startService(intent);
                
                // Cleared so setStatusText looks the title view up again.
                trackTitleView = null;
                
                // Binds with the same play intent when no connection exists yet;
                // onServiceConnected then finishes the setup.
                if (!serviceBound) {
                	serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onEpisodeClick(int trackIndex)
    {
		// Negative indexes, for example a row no longer in the adapter, are ignored.
		if (trackIndex < 0) {
			return;
		}

		// The Playlist is not put in the intent; the detail activity reaches it through the
		// manager's static shared playlist. CLEAR_TOP reuses an existing detail activity on the
		// stack, and the launch waits behind AdLoader's interstitial.
		Intent intent = new Intent(this, Podcast2128_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast2128_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * The menu depends on cache state and requires the cache service to be bound; without it only
     * Track info and Share are offered. Remote episodes not yet downloaded get download and stream
     * entries; local or downloaded ones get play controls and Delete.
     */
    @Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int trackIndex)
    {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Header
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				CacheStatus cacheStatus;
				boolean enableDownload;
				// A remote, non-local item whose URI the cache does not hold as downloaded;
				// everything else goes to the play-controls branch below.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
					// Show download etc. options
					if (downloadEnabled) {
						String itemUri = audioItem.uri;
						enableDownload = false;
						if (audioCacheService != null) {
							cacheStatus = audioCacheService.getStatus(itemUri);
							// Download is offered only when the cache is not already queued,
							// downloading, finished or playing this URI. For example, status NONE
							// gives Download and Download-and-play, and QUEUED gives neither.
							enableDownload = cacheStatus != CacheStatus.QUEUED
									&& cacheStatus != CacheStatus.DOWNLOADING
									&& cacheStatus != CacheStatus.DOWNLOADED
									&& cacheStatus != CacheStatus.PLAYING;
						}
						if (enableDownload) {
							CacheStatus status = audioCacheService.getStatus(audioItem.uri);
							// While streaming, Download is still offered but Download-and-play is
							// not.
							if (status != CacheStatus.STREAMING) {
								contextMenu.add(DOWNLOAD_AND_PLAY_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(DOWNLOAD_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					String itemUri = audioItem.uri;
					boolean isDownloading = false;
					if (audioCacheService != null) {
						if (audioCacheService.getStatus(itemUri) == CacheStatus.DOWNLOADING) {
							isDownloading = true;
						}
					}
					if (isDownloading) {
						contextMenu.add(CANCEL_DOWNLOAD_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					enableDownload = false;
					if (audioCacheService != null) {
						cacheStatus = audioCacheService.getStatus(audioItem.uri);
						// Stream has its own exclusions: it is hidden while streaming,
						// downloading, downloaded or playing, but still offered when the download
						// is only QUEUED.
						enableDownload = cacheStatus != CacheStatus.STREAMING
								&& cacheStatus != CacheStatus.DOWNLOADING
								&& cacheStatus != CacheStatus.DOWNLOADED
								&& cacheStatus != CacheStatus.PLAYING;
					}
					if (enableDownload) {
						contextMenu.add(STREAM_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}
					// Pause/stop/rewind options for the streamed track
					boolean isCurrentTrack = false;
					// A row is the current track only if the player holds this same playlist and
					// the row is its current index.
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
		                isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					}
					// isCurrentTrack can only be true with a non-null audioService, so these calls
					// are reached only with the player bound.
					if (isCurrentTrack && audioService.isPlaying()) {
						contextMenu.add(PAUSE_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(STOP_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(REWIND_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// Allow rewinding the cache position, so user can re-play this track "from scratch"
						contextMenu.add(REWIND_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// Play/pause/stop menu options
					boolean isCurrentTrack = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
		                isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					}
					// This branch reads the state stored on the playlist, not the player's live
					// state, to pick the entries.
					AudioService.PlayerState playerState = playlist.playerState;
					// Play is offered on every row except the current track while it is Playing.
					if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
						contextMenu.add(PLAY_FILE_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
							contextMenu.add(PAUSE_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}
						// Stop is offered in every state but Stopped, so a paused or preparing
						// current track can also be stopped.
						if (playerState != AudioService.PlayerState.Stopped) {
							contextMenu.add(STOP_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(REWIND_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// Allow rewinding the cache position, so user can re-play this track "from scratch"
						contextMenu.add(REWIND_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for files the cache reports as downloaded for the URI.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
						contextMenu.add(DELETE_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is added for every valid row, whatever the cache state.
			contextMenu.add(TRACK_INFO_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		
			if (shareEnabled) {
				contextMenu.add(TRACK_URI_MENUGROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set in
     * onCreateEpisodeContextMenu. An id of -1 means there is no track, so the call falls through to
     * super.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Example: long-pressing row 5 and choosing Pause yields item id 5 and group
		// PAUSE_MENUGROUP (16).
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			// The three sound actions first need the write-settings permission, or they route
			// through the system settings page; the storage permission is then handled by
			// setRingtoneWithPermission.
			case RINGTONE_MENUGROUP:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, trackIndex);
					} else {
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, trackIndex);
					}
				}
				break;
			case NOTIFICATION_MENUGROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, trackIndex);
					} else {
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, trackIndex);
					}
				}
				break;
			case ALARM_MENUGROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, trackIndex);
					} else {
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, trackIndex);
					}
				}
				break;
			// Shares the describeItem text as plain text; an empty result is replaced by the
			// listening-to text built from the activity name. Missing playlist or item shows a
			// toast and nothing is sent.
			case TRACK_URI_MENUGROUP:
				if (shareEnabled) {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String itemTitle = describeItem(audioItem);
							if (itemTitle.length() == 0) {
								itemTitle = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemTitle);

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
			// Live streams and non-remote items are ignored. A play PendingIntent with a fresh
			// request id goes to the cache, which can then start playback when the download
			// finishes. With the cache bound, the service is called directly; otherwise a DOWNLOAD
			// intent carries the URI, the autoplay flag and the pending intent.
			case DOWNLOAD_AND_PLAY_MENUGROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						int intentId = IdGenerator.nextId();
						PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, intentId);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent); 
							} else {
								intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
								intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// The same two paths as above, with the autoplay flag false and no play intent.
			case DOWNLOAD_MENUGROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent path for it.
			case CANCEL_DOWNLOAD_MENUGROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Streaming and playing a file both go through playTrack, which sends the index and
			// any stored position.
			case STREAM_MENUGROUP:
			case PLAY_FILE_MENUGROUP:
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and Stop act only when the player holds this playlist and the row is its
			// current track; other rows do nothing but the selection is still consumed.
			case PAUSE_MENUGROUP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Podcast2128.this, audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_MENUGROUP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
                    intent = new Intent(audioService.getStopAction(), null,
                            Podcast2128.this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track the player seeks to 0 and the stored cache progress is reset;
			// for any other row only the stored progress is reset, so the next playTrack sends
			// SEEK_TO 0. Rows are redrawn in both cases.
			case REWIND_MENUGROUP:
				if (playlist != null) {
					boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes through the bound cache or a DELETE intent; the cache's DELETED broadcast
			// then shows a toast for URIs in this playlist.
			case DELETE_MENUGROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// The item must be stored before showDialog, because onPrepareDialog for dialog 3
			// reads gettingTrackInfoItem to start the fetch.
			case TRACK_INFO_MENUGROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3 /*GETTING_TRACKINFO_DIALOG*/);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// Something went wrong - no data
			// Allow default implementation to run
			return super.onContextItemSelected(item);
		}
		return true;
	}

    // Activity lifecycle events
    
    @Override
    public void onStart()
    {
        // Each start binds the player with a START action unless a binding already exists or is in
        // progress, starts and binds the cache service, and registers the four local receivers.
        super.onStart();

        // The preferred play mode is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
            Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null,
                    this, AudioService.class);
            // Instruct service to start player if not started
            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
        	// The cache service is both started and bound, so it keeps running after this activity
        	// unbinds in onStop.
        	cacheStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
        	// The cache file is merged in the same order as in cacheConnection: set
        	// "audio_cache.dat", then merge and delete this podcast's file.
        	if (cacheBound) {
        		if (audioCacheService != null) {
    				audioCacheService.setItem("audio_cache.dat");
    				audioCacheService.mergeAndDelete(CACHE_FILENAME);
        		}
        	}
        }

        // Each receiver is registered only while its field is null, so a repeated onStart cannot
        // register it twice.
        if (audioCacheReceiver == null) {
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    
    @Override
    public void onStop()
    {
        // Teardown mirrors onStart. The playlist is saved unless the manager is busy, the sync
        // task is cancelled, both services are unbound, the receivers are unregistered and cached
        // views are dropped.
        super.onStop();
        
        if (playlistExpandable) {
	        // Skipping the save while the manager saves or expands avoids a second request;
	        // expansion already saves with SAVE_AFTER_EXPANDING.
	        if (!Podcast2128_PlaylistManager.isSavingOrExpanding(this)) {
			    savePlaylist();
	        }
        }
        
        if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
        }

    	// Unbinding also while binding is still pending releases a connection that has not yet
    	// called back.
    	if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            
            serviceBound = false;
            serviceBinding = false;
    	}
    	
        // The adapter stops using the cache service before the service reference is dropped below.
        EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
        if (adapter != null) {
            adapter.setAudioSource(null);
        }

        // The cache is saved before unbinding, while the service reference is still set.
        AudioCacheService.saveCache(this, audioCacheService);
        
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
        	broadcastManager.unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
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
        
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner view; progressWhenReady is cleared too, so the spinner does not
        // reappear on the next menu creation.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists re-check the manager's status: EXPANDED triggers a fresh
        // expansion, and SAVED a load with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast2128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
	protected void onUserLeaveHint()
	{
	}

    private boolean isPlayingPlaylist()
    {
    	// True when the player is bound and holds a playlist that isSameAs this one; the player
    	// button handlers and AudioServiceReceiver depend on it.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves scroll and playback state each time the activity leaves the foreground.
        savePlaybackState();

        // Cleared on each pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainedConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
    	// Cancels any running info fetch so it cannot call back into a destroyed activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfoItem = null;
    	audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the item marks a fetch in progress; onCreate sees it and loads the playlist with
        // a zero age limit.
        if (gettingTrackInfoItem != null) {
	        savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem); 
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollview != null) {
	        	trackInfoScrollY  = scrollview.getScrollY(); 
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainedConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance(); 
    }
    
    // Service connections
    
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and its serviceReference gives the service
            // instance.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();

        	serviceBound = true;
            
            if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A player with no playlist or an empty one receives ours. If it already holds the
				// same playlist, this activity adopts the player's instance, so the current index
				// and state live in one object shared with the adapter.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
	    			audioService.setUseCache(true);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
        			audioService.setUseCache(true);
                    EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                
                // Restarts cache reconciliation now that the player's state is known.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A launch-requested track wins over the pending track 0, and both are cleared
                // after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
	                if (autoPlayPending) {
	                    playTrack(0);
	                    autoPlayPending = false;
	                }
                }
            }
            // Rebuilds the options menu so goto_current_track visibility reflects the new
            // connection.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	// Only the flag is cleared; audioService keeps its last reference until onDestroy.
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // On connect, the shared cache file is set and this podcast's file merged into it,
            // then the adapter gets the cache as its audio source and a new sync is started.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

			audioCacheService.setItem("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
            
            // The player uses the cache only when it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
    			audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	// The adapter loses its audio source so rows stop querying a dead cache service.
        	cacheBound = false;
        	playlistLoader = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setAudioSource(null);
            }
        }
    };
    
    // Seek bar events

    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on each Blinker tick, alternating the time view between visible and invisible;
            // nothing happens until that view has been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time view from the player position, then reposts itself every 1000
     * ms while the player is playing. It stops when playback stops, the player is unbound or
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Get position
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    // A position of -1 shows "0:00"; any other value is formatted with
                    // TimeFormatter.formatMillis.
                    if (curPos != -1) {
		                seekBar.setProgress(curPos);
		                
		                if (timeCurrentView == null) {
		                    timeCurrentView = (TextView)findViewById(R.id.time_current);
		                }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(curPos));
                        }
	                } else {
	                	seekBar.setProgress(curPos);
	                	if (timeCurrentView == null) {
		                    timeCurrentView = (TextView)findViewById(R.id.time_current);
		                }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
	                }
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        // Dispatches the player buttons by view id; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
            	if (audioService != null) {
                    // Play hands over this playlist and starts its current index, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Podcast2128.this, audioService.getClass());
	                // Play current track in playlist
	                intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
	                startService(intent);

	                analyticsEventName();
	    			getActivityTitleForAnalytics();
				}
            } else if (id == R.id.pause) {
            	if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Podcast2128.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast2128.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and Next go to the player only when it is playing this playlist;
                // otherwise they just move the playlist's own index and redraw the rows, with no
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Podcast2128.this, audioService.getClass());
                    startService(intent);
    	        } else {
    	            if (playlist != null) {
    	                playlist.previous();
    	                RecyclerView.Adapter adapter = recycler.getAdapter();
    	                if (adapter != null) {
    	                    adapter.notifyDataSetChanged();
    	                }
    	            } else {
    	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	            }
    	        }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
			        Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast2128.this, audioService.getClass());
            		startService(intent);
    	        } else {
    	            if (playlist != null) {
    	                playlist.next(AdvanceMode.MANUAL);
    	                RecyclerView.Adapter adapter = recycler.getAdapter();
    	                if (adapter != null) {
    	                    adapter.notifyDataSetChanged();
    	                }
    	            } else {
    	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	            }
    	        }
            } else if (id == R.id.indicator_shuffle) { // Shuffle mode is not changed, only its message is looked up
        		if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
	/**
	 * Reads the stored mode name and converts it with valueOf; no stored value means OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		String name = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE).getString(REPEAT_MODE_PREFERENCE_KEY, null);
		return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the player and the playlist and stores it, so PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED can reapply it to a new list. A null or empty message shows no toast,
	 * which is how the options-menu entries use it.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
        	if (editor != null) {
        		editor.putString(REPEAT_MODE_PREFERENCE_KEY, mode.name());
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
	 * One listener serves both buttons; it tells them apart by the which argument. Dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, okCancelListener)
          .setNegativeButton(android.R.string.cancel, okCancelListener)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 apply the sound to the stored pending index when the first result is a
		// grant; an empty result array, which a cancelled request can return, counts as a denial.
		switch (requestCode) {
		case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending pair is cleared whatever the outcome, so a later grant cannot reuse an old
		// index.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

    /**
     * The share action is pinned to the toolbar when shareMenuVisible is set. The refresh item is
     * kept only when needRefreshAction is set; a spinner requested earlier through
     * progressWhenReady is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
		if (shareMenuVisible) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    	
	        if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
		} else {
			menu.removeItem(R.id.share);
		}
        
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	
	    	if (progressWhenReady) {
			    showRefreshSpinner();
	    	}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    	return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * goto_current_track is shown only when the player holds this playlist and its current index
     * is not -1.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
				int currentTrack = playlist.getCurrentIndex();
	    		if (currentTrack != -1) {
	    			visible = true;
	    		}
			}
			item.setVisible(visible);
		}

    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled fall through to super.onOptionsItemSelected.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	Intent intent;
    	
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
           break;
        case R.id.refresh: {
            // Scroll and playback state are saved before the list is rebuilt by the expansion.
            savePlaybackState();

            expandPlaylist();

            analyticsEventName();
			getActivityTitleForAnalytics();

    	    handled = true;
    	    break;
    	}
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        // Opens the detail activity for the player's current track, sharing the playlist through
        // the manager as onEpisodeClick does; otherwise shows the no-current-track toast.
        case R.id.goto_current_track:
    		if (playlist != null && audioService != null) {
    			boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
	    		int currentTrack = playlist.getCurrentIndex();
	    		if (playingPlaylist && currentTrack != -1) {
		        	// Open episode activity
	    			intent = new Intent(this, Podcast2128_Episode.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("TRACK_INDEX", currentTrack);
	    			Podcast2128_PlaylistManager.setSharedPlaylist(playlist);
	    			startActivity(intent);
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
        case R.id.shuffle_mode_on: {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            break;
        }
        // These set the mode without a toast and only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The share text prefers the player's now-playing text and item URI. Without a current
        // track it uses describeItem for the playlist's current item, and otherwise the
        // listening-to text with the activity name.
        case R.id.share:
		    String subject;
            subject = "";
	        if (audioService != null && audioService.hasCurrentTrack()) {
	        	String trackName = audioService.getNowPlayingText();
	        	// The player's "no track" placeholder text is not shared as a title.
	        	if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
	        		subject = getString(R.string.listening_to, trackName);
	        	}
	        	AudioItem currentItem = audioService.getCurrentItem();
	        	if (currentItem != null) {
	                if (subject.length() > 0) {
	                	subject += " ";
	                }
	                subject += currentItem.uri;
	        	}
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            subject = describeItem(playlist.getCurrentItem());
	        }
	        if (subject.length() == 0) {
				subject = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, accentColor));
			}

		    intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, subject);
		    startActivity(intent);

	    	handled = true;
            break;
        default:
            break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
	}
    
	/**
	 * Seeds the manager's shared playlist with an expander carrying the id, type, modes and detail
	 * activity, then sends the resource array ids so the manager expands them, saves to
	 * PLAYLIST_FILENAME and answers with PLAYLIST_EXPANDED or an ERROR status. The spinner runs
	 * until one of those broadcasts arrives.
	 */
	private void expandPlaylist()
    {
        Intent mgrIntent = new Intent("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast2128_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.id = "Podcast2128/podcast_playlist_5";
        expander.type = PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2128_Episode";
        
        Podcast2128_PlaylistManager.setSharedPlaylist(expander.build());
        
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2128_track_files);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2128_track_titles); 
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2128_track_descriptions);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2128_track_types);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(mgrIntent);
        
        showRefreshSpinner();
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise
     * progressWhenReady defers the spinner to the next onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        boolean doProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doProgress = false;
        }
        progressWhenReady = doProgress;
    }
    
    private void hideRefreshSpinner()
    {
    	if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
    	progressWhenReady = false;
    }

	/**
	 * For dialog 3, each showing starts a fetch chosen by item kind: stream metadata for live
	 * streams with a URI not equal to lastBadHtml, file info for assets, or remote info for other
	 * URIs. The callbacks end in showTrackInfo, which replaces the progress dialog with dialog 2.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 3/*GETTING_TRACKINFO_DIALOG*/: {
        	final AudioItem audioItem = gettingTrackInfoItem;
	        if (audioItem != null) { 
	        	if (audioItem.trackType.isLiveStream()) {
			        // A live stream whose URI equals lastBadHtml skips the download and goes
			        // straight to showTrackInfo with empty stream info.
			        if (hasNewHtml(audioItem.uri)) {
			        	gettingTrackInfoItem = audioItem;

			            // Start loading stream metadata
			            MetadataTask.DownloadListener notification = new Podcast2128DownloadListener(Podcast2128.this, audioItem);
			            
			            MetadataTask metadataTask = new MetadataTask(notification);
			            trackInfoTask = metadataTask;
			            metadataTask.execute(new String[]{audioItem.uri});
			        } else {
				        showTrackInfo(audioItem, ShoutcastInfo.empty());
			        }
	        	} else {
	        		gettingTrackInfoItem = audioItem;
	        		
		            TrackInfoCallback notification = new Podcast2128TrackInfoCallback(Podcast2128.this, audioItem);
		            
		            if (audioItem.isAsset()) {
		            	AssetInfoTask assetInfoTask = new AssetInfoTask(notification);
		            	trackInfoTask = assetInfoTask;
		            	try {
			            	String filename = audioItem.uri;
	        				// Assets inside a playlist folder are opened by relative path: folder
	        				// "audio" and URI "ep1.mp3" open "audio/ep1.mp3", while a null or
	        				// empty folder opens "ep1.mp3".
	        				String subfolder = playlist != null ? playlist.folder : null;
	        				if (subfolder != null && !"".equals(subfolder)) {
	        					filename = subfolder + "/" + filename;
	        				}
	                    	assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException exception) {
		            		exception.printStackTrace();
							trackInfoTask = null;
			            	gettingTrackInfoItem = null;
			                if (handler != null) {
			                    handler.post(new Podcast2128ShowInfoRunnable(Podcast2128.this, audioItem));
			                }
						}
		            } else {
			            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(notification);
			            trackInfoTask = remoteInfoTask;
			            remoteInfoTask.execute(new String[]{audioItem.uri});
		            }
	        	}
	        } else {
	            // With no item to fetch, the progress dialog is removed and the failure reported.
	            if (handler != null) {
	                handler.post(new Podcast2128ErrorRunnable(Podcast2128.this));
	            }
	        }
        	break;
        }
        // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading, line and
        // text become visible for a non-empty value and GONE otherwise; an empty title shows the
        // no-title string.
        case 2/*TRACK_INFO_DIALOG*/:
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
                	titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

        		View separator = trackInfoView.findViewById(R.id.artist_heading);
        		View lineView = trackInfoView.findViewById(R.id.artist_line);
        		TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (separator != null) {
	                	separator.setVisibility(View.VISIBLE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.VISIBLE);
	                }
        			if (textView != null) {
	                	textView.setText(trackInfoArtist);
	                	textView.setVisibility(View.VISIBLE);
	                }
        		} else {
        			if (separator != null) {
	                	separator.setVisibility(View.GONE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.GONE);
	                }
        			if (textView != null) {
	                	textView.setVisibility(View.GONE);
	                }
        		}

        		separator = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (separator != null) {
	                	separator.setVisibility(View.VISIBLE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.VISIBLE);
	                }
        			if (textView != null) {
	                	textView.setText(trackInfoAlbum);
	                	textView.setVisibility(View.VISIBLE);
	                }
        		} else {
        			if (separator != null) {
	                	separator.setVisibility(View.GONE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.GONE);
	                }
        			if (textView != null) {
	                	textView.setVisibility(View.GONE);
	                }
        		}

        		// year_text
        		separator = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (separator != null) {
	                	separator.setVisibility(View.VISIBLE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.VISIBLE);
	                }
        			if (textView != null) {
	                	textView.setText(trackInfoYear);
	                	textView.setVisibility(View.VISIBLE);
	                }
        		} else {
        			if (separator != null) {
	                	separator.setVisibility(View.GONE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.GONE);
	                }
        			if (textView != null) {
	                	textView.setVisibility(View.GONE);
	                }
        		}

        		separator = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (separator != null) {
	                	separator.setVisibility(View.VISIBLE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.VISIBLE);
	                }
        			if (textView != null) {
	                	textView.setText(trackInfoShoutcast);
	                	textView.setVisibility(View.VISIBLE);
	                }
        		} else {
        			if (separator != null) {
	                	separator.setVisibility(View.GONE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.GONE);
	                }
        			if (textView != null) {
	                	textView.setVisibility(View.GONE);
	                }
        		}

        		separator = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
        		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (separator != null) {
	                	separator.setVisibility(View.VISIBLE);
	                }
        			if (lineView != null) {
	                	lineView.setVisibility(View.VISIBLE);
	                }
        			if (textView != null) {
	                	textView.setText(trackInfoDescription);
	                	textView.setVisibility(View.VISIBLE);
	        			// Scrolling is posted so it runs after the dialog has been laid out with
	        			// the description.
	        			final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollview != null) {
	        			    scrollview.post(new Runnable()
	        			    {
	        			        @Override
	        			        public void run()
	        			        {
	        			            scrollview.scrollTo(0, trackInfoScrollY);
	        			        }
	        			    });
	        			}
	                }
        		} else {
        			if (separator != null) {
	                	separator.setVisibility(View.GONE);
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
        default:
            break;
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog. Cancelling it stops the fetch, clears the item
     * and removes the dialog, but only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch (id) {
    	case 3/*GETTING_TRACKINFO_DIALOG*/: {
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	            	if (trackInfoTask != null) {
	            		trackInfoTask.cancel(true);
	            		trackInfoTask = null;
	            		gettingTrackInfoItem = null;
	            		removeDialog(3/*GETTING_TRACKINFO_DIALOG*/);
	            	}
	            }
	        });
	        return progressDialog;
    	}
    	case 2/*TRACK_INFO_DIALOG*/:
	        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
	        // onSaveInstanceState reads its scroll offset.
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	
	        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
	                                                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                                                                       {
	                                                                           @Override
	                                                                           public void onClick(DialogInterface dialog, int which)
	                                                                           {
	                                                                               // OK and cancel both clear the flag, so a recreated
	                                                                               // activity does not reopen the dialog.
	                                                                               showingTrackInfo = false;
	                                                                           }
	                                                                       })
	                                                                       .setOnCancelListener(new DialogInterface.OnCancelListener()
	                                                                       { 
	                                                                           @Override
	                                                                           public void onCancel(DialogInterface dialog)
	                                                                           { 
	                                                                               showingTrackInfo = false;
	                                                                           }
	                                                                       })
	                                                                       .create();
    	default:
    		break;
    	}

        return super.onCreateDialog(id);
    }

    /**
     * May be called from a background callback: the fetch state is cleared at once, and the UI
     * work is posted to the handler. Stream info puts the title, two line separators and the song
     * title into the title, plus status and listener lines; without stream info the title alone
     * and an empty stream section are used. Artist, album and year are always emptied and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;
    	if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                	removeDialog(3/*GETTING_TRACKINFO_DIALOG*/);
                	
                    String text = null;
                	if (info != null && info != ShoutcastInfo.empty()) {
		                String separator = System.getProperty("line.separator");
		                trackInfoTitle = info.getSongTitle().length() > 0
		                                                   ? audioItem.title + separator + separator + info.getSongTitle()
		                                                   : audioItem.title;
	                    // Status reads online when info.status is non-zero and offline when it is
	                    // 0.
	                    text = getString(info.status != 0 ? R.string.metadata_status_online
	                                                                : R.string.metadata_status_offline) + separator +
			                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
			                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
			                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
			                    getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
	                    trackInfoTitle = audioItem.title;
	                    text = "";
                    }
	
	                trackInfoShoutcast = text;
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = audioItem.description;
	                // New info opens scrolled to the top.
	                trackInfoScrollY = 0;
	                
	                showingTrackInfo = true;

                    showDialog(2/*TRACK_INFO_DIALOG*/);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the track info fetch before the fetched fields are shown. */
    void resetTrackInfo()
    {
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;
    }

    /** The track info fields changed: new info opens scrolled to the top. */
    void refreshTrackView()
    {
    	trackInfoScrollY = 0;
    }

	private boolean hasNewHtml(String newUri)
    {
        // True only for a non-null URI different from lastBadHtml; null always gives false.
        return newUri != null && !newUri.equals(lastBadHtml);
    }
    
    /**
     * Stores the text so it is saved in the bundle, and shows it in the lazily looked-up title
     * view when that view exists.
     */
    private void setStatusText(String status)
    {
    	statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
    
    // Audio cache service receiver
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts refresh the rows, report deletions or errors, or restart the sync
            // once a cache file has loaded.
            String intentAction = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                        "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String downloadFrom = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(downloadFrom); 
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // The deletion toast appears only for URIs that belong to this playlist.
                String deletedFrom = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (deletedFrom != null && deletedFrom.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(deletedFrom) != -1) {
                        Toast.makeText(Podcast2128.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                // Only the shared cache file and this podcast's file restart the sync; loads of
                // other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILENAME))) {
                    // Start synchronizing cache status to playlist items
		            if (cacheSyncTask != null) {
		                cacheSyncTask.cancel(true);
		            }
		            cacheSyncTask = new CacheSyncTask();
		            if (cacheSyncTask != null) {
		                cacheSyncTask.execute();
		            }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            
            } else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                // An empty or missing error message shows no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast2128.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Ignores every player broadcast unless the player holds this playlist, so another podcast's
	 * playback does not move this screen's seek bar or status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String intentAction = intent.getAction();
	        
	        if (!isPlayingPlaylist()) {
	        	return;
	        }
	        if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(intentAction)) {
	            intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
	            intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
	            
	            // Update the adapter in case the player state has changed
		    	RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        } else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(intentAction)) {
		        // Position updates move the seek bar and time view only while seekBar is set.
		        if (seekBar != null) {
		            int seekPosition = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(seekPosition);
		            
		            if (timeCurrentView == null) {
		                timeCurrentView = (TextView)findViewById(R.id.time_current);
		            }
		            if (timeCurrentView != null) {
			            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
		            }
		        }
	        } else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
	        } else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(intentAction)) {
	        } else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(intentAction)) {
	            String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
	            // Player errors replace the status text in the track title view.
	            if (errorMessage != null) {
		    	    setStatusText(errorMessage);
	            }
	        }
	    }
	}

	/**
	 * Returns ShuffleMode.SEQUENTIAL; this value is given to built and loaded playlists.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * The manager decides from the file's age whether the stored list is used. PLAYLIST_LOADED
	 * installs it; PLAYLIST_NOT_LOADED makes the receiver expand the arrays instead.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
        Intent mgrIntent = new Intent("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.action.LOAD", null,
                Podcast2128.this, Podcast2128_PlaylistManager.class);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(mgrIntent);
	}

	private void savePlaylist()
    {
        Intent mgrIntent = new Intent("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.action.SAVE", null,
                this, Podcast2128_PlaylistManager.class);
        mgrIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot before the SAVE intent is
		// sent, since the intent carries only the file name.
		Podcast2128_PlaylistManager.setSharedPlaylist(playlist);
        startService(mgrIntent);
    }

	/**
	 * Creates the adapter on first use, or gives the existing one the new playlist and, when
	 * bound, the cache. It then restores the scroll and settles any pending auto-play.
	 */
	private void updateAdapter()
    {
        if (recycler == null) {
            return;
        }
        
        if (recycler.getAdapter() == null) {
        	recycler.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast2128));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                
                if (audioCacheService != null) {
                    adapter.setAudioSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
	        // The requested track plays only when the player is stopped, or paused on some other
	        // playlist; a player paused on this same playlist keeps its position. autoPlayTrack is
	        // cleared either way.
	        if (autoPlayTrack >= 0) {
	        	boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (
	                    audioService.isPaused() &&
	                    !isCurrentPlaylist
	                    )
	                    ) {
					playTrack(autoPlayTrack);
	            }
	            autoPlayTrack = -1;
	        } else if (autoPlayPending) {
	            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (
	                    audioService.isPaused() &&
	                    !isCurrentPlaylist
	                    )
	                    ) {
	                playTrack(0);
	            }
	        } else {
	        	// Nothing is pending, so autoPlayPending is left as it is.
	        	return;
	        }
	        autoPlayPending = false;
	    }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Before a freshly loaded list replaces the player's, the current track is carried over.
        // When the player's list is not identical to the new one but is the same playlist, the
        // index comes from the player's own index if its item still matches the playing item, else
        // from looking that item up in the new list by identity and then by URI. A different
        // playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to find the current playing track
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem matchingItem = audioService.getCurrentItem();
                        if (matchingItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(matchingItem);
                            if (currentTrackIndex == -1) {
                                // Item might be on disk now, try re-fetching the item by filename
                                currentTrackIndex = newPlaylist.indexOfUri(matchingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the player's live state, so the context menu and rows read
                // the correct state from it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
	
    /**
     * Background reconciliation of cache entries with files on disk and with playback. It returns
     * true when any entry changed, and onPostExecute then redraws the rows unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
		public CacheSyncTask()
        {
            super();
        }

        @Override
        protected Object doInBackground(Object[] arguments)
        {
            Boolean result = false;
            // Read once into a local, so the whole pass uses the same service reference even if
            // the field changes during it.
            AudioCacheService audioCacheService = Podcast2128.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean isStorageMounted = StorageUtils.isStorageReadable();
                boolean isPermitted = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist
                                             ? audioService.getCurrentItem()
                                             : AudioItem.empty();

                    int playlistCount = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) ends the pass
                    // early.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // Check for folder cache items
                                if (cacheItem.downloaded) {
                                    boolean isMounted = isStorageMounted && 
                                            audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isMounted) {
                                        audioCacheService.setFlag(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean isMounted = isStorageMounted && 
                                            audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isMounted) {
                                        audioCacheService.setStatus(audioUri, CacheStatus.NONE);
                                    } else {
                                        audioCacheService.setFlag(audioUri, true);
                                    }
                                    result = true;
                                }

                                // Restart any stopped downloads
                                CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads resume only when StorageUtils.isExternalStorageAvailable
                                // allows it, and only for remote, non-live items.
                                if (isPermitted && cacheStatus == CacheStatus.QUEUED) {
                                    // Only remote, non-live items are queued for download again.
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (cacheStatus == CacheStatus.PLAYING ||
                                        cacheStatus == CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on an item that is not
                                    // the player's current one here becomes STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(audioUri, CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's status is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (playingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; queued downloads and
                    // playing statuses are left alone.
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // Check for folder cache items
                                if (cacheItem.downloaded) {
                                    boolean isMounted = isStorageMounted && 
                                            audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isMounted) {
                                        audioCacheService.setFlag(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean isMounted = isStorageMounted && 
                                            audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isMounted) {
                                        audioCacheService.setStatus(audioUri, CacheStatus.NONE);
                                    } else {
                                        audioCacheService.setFlag(audioUri, true);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    
        @Override
        protected void onPostExecute(Object resultObject)
        {
            // The redraw is skipped for a cancelled task, since a newer sync has replaced it.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result) {
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }    
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	/**
	 * Installs the manager's shared playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED, expands the
	 * arrays on PLAYLIST_NOT_LOADED and stops the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if ("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Evaluated before playlist is replaced, so it tests whether the player had no
	        	// playlist or held the previous one.
	        	boolean playingThis = audioService != null
	        							&& (audioService.getPlaylist() == null
	        							|| audioService.getPlaylist().isSameAs(playlist));

                // The stored repeat mode and the shuffle mode are applied to the loaded list,
                // which does not keep the user's repeat choice on its own.
                RepeatMode loadedRepeatMode = getRepeatMode();
                ShuffleMode loadedShuffleMode = getShuffleMode();
		        Playlist loadedPlaylist = Podcast2128_PlaylistManager.getSharedPlaylist();
		        if (loadedPlaylist != null) {
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = loadedRepeatMode;
		        	playlist.shuffleMode = loadedShuffleMode;
		        	syncServicePlaylist(playlist);
		            
		            updateAdapter();
			        // A loaded list is saved again here; the expanded path below does not, since
			        // the manager saves after expanding.
			        savePlaylist();
			    	
			        if (playingThis) {
		            	audioService.setPlaylist(playlist);
	                    audioService.playerType = 2;
			        }
				    supportInvalidateOptionsMenu();
		        }
	        } else if ("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
            	expandPlaylist();
	        } else if ("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean playingThis = audioService != null
	        							&& (audioService.getPlaylist() == null
	        							|| audioService.getPlaylist().isSameAs(playlist));

                RepeatMode loadedRepeatMode = getRepeatMode();
                ShuffleMode loadedShuffleMode = getShuffleMode();
		        Playlist loadedPlaylist = Podcast2128_PlaylistManager.getSharedPlaylist();
		        if (loadedPlaylist != null) {
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = loadedRepeatMode;
		        	playlist.shuffleMode = loadedShuffleMode;
		        	syncServicePlaylist(playlist);

		            updateAdapter();
		            
			        if (playingThis) {
		            	audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
			        }
				    supportInvalidateOptionsMenu();
		        }
		        
				// The spinner is hidden even when no shared playlist is available.
				hideRefreshSpinner();
	        } else if ("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.SoldeDex.andapps18.Podcast2128.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String status = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
	            if (status != null) {
	            	// The status string becomes a PlaylistStatus; only ERROR_EXPANDING changes
	            	// anything here.
	            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			        switch (playlistStatus) {
					case ERROR_EXPANDING:
			        	hideRefreshSpinner();
						break;
					default:
			            break;
			        }
	            }
	        }
	    }
	}
}
