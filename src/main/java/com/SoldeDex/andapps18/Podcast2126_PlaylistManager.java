/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each result
 * through local broadcasts. Each step is also written as a PlaylistStatus into private
 * SharedPreferences, so other components can check progress through the static getStatus helpers
 * without holding the service. onHandleIntent picks the job from the intent action. Load reads a
 * file with a PlaylistLoader and can reject old files. Expand builds a new playlist from the
 * current one plus four string-array resources and can then save it. Save writes the current
 * playlist. Cancel requests are caught in onStartCommand on the main thread, so they can flag a
 * job that is already running.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2126_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.SoldeDex.andapps18.Podcast2126.";

   private static final String PLAYLIST_MANAGER_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.";

   public static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

   public static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

   public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

   public static final String ACTION_CANCEL_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

   private static final String EXTRA_PREFIX = "com.SoldeDex.andapps18.PlaylistManager.";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

   public static final String DEFAULT_KEY = ACTION_PREFIX + "PlaylistManager";

   public static final String STATUS_KEY = "STATUS";

   /**
    * In-memory copy of the last status; setStatus also persists it, and the error and not-loaded
    * broadcasts read this field rather than the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
    * mark it from the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel request in onStartCommand and checked by the load and expand branches.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate; every broadcast helper depends on it being set first.
    */
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so the loaded or expanded playlist is shared with other classes and outlives a single
    * service instance while the process lives.
    */
   private static Playlist currentPlaylist;

   /**
    * Returns null on cancel, failure, staleness or a missing file. A failed open sets
    * ERROR_LOADING; a cancelled one leaves the status at LOADING for the caller to resolve.
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistLoader();
      
      if (playlistFile != null)
      {
         try
         {
            // The time is taken before opening, so the time spent opening does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, playlistFilename);
            
            if (playlistFile.isCancelled() || playlistFile.isFailed())
            {
               if (playlistFile.isFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
            
            long age = now - playlistFile.timestamp;
            // A max age of 0 turns the check off. With one day (86400000 ms), a file written
            // 90000000 ms ago is STALE, and so is one whose timestamp lies in the future, because
            // its age is negative.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
            
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e) 
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Replaces the shared playlist that later expand and save jobs read.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;   
   }

   private void savePlaylist(Playlist playlist, String playlistFilename)
   {
      // A null playlist, or a null or empty filename, skips the save and falls through to
      // ERROR_SAVING and an error broadcast.
      if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the shared field so a cancel request or onDestroy can see the save in
         // progress.
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null)
         {
            return;
         }
         else
         {
            try
            {
               playlistFile.save(this, playlistFilename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(playlistFilename);
               // The early return on success keeps the error status and broadcast below for
               // failures only.
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
   }

   /**
    * Every status change goes through here, so the field and the stored value stay in step.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus(STATUS_KEY, status);
   }

   /**
    * Reads the persisted value, not the field, so it works from any ContextWrapper without a
    * service instance; a missing key gives UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {   
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = context.getSharedPreferences(DEFAULT_KEY, Context.MODE_PRIVATE);
      if (settings != null)
      {
         if (settings.contains(STATUS_KEY))
         {
            // saveStatus stores only enum names, which valueOf maps back to constants.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }
      }
      
      return status;
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences settings = getSharedPreferences(DEFAULT_KEY, Context.MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made right after sees the new
            // value.
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }

   /**
    * The current status goes into the intent, so receivers can tell a cancel from a failure; the
    * filename and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   public static String getActionPrefix()
   {
      return PLAYLIST_MANAGER_ACTION_PREFIX;
   }

   public Podcast2126_PlaylistManager()
   {
      // The name is given to the IntentService worker thread.
      super("Podcast2126_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast2126_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      // An age of 0 turns the staleness check off, whereas a load intent without this extra
      // defaults to one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Set here before any intent is handled, because each broadcast path uses it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Like the two helpers below, this reads the persisted status, so it reports the last recorded
    * step even when the service is not running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            // LOADING is recorded before the filename is checked, so status queries report the job
            // at once.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
   
               // Cancellation is checked first, so a cancel wins even when a playlist was read; a
               // cancelled load returns null with status still LOADING, and this resolves it.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The shared playlist is replaced only after a successful load.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // A null playlist without a cancel gets its own not-loaded broadcast instead of
                  // an error broadcast.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               
                  // Status here may be STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // A missing or empty filename is reported as a load error without touching any
               // file.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Taking a snapshot keeps the job on one playlist even if setCurrentPlaylist runs at
            // the same time.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist newPlaylist = null;
            
            if (playlist != null)
            {
               playlistId = playlist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean savePlaylistAfterExpanding = false;
               // A null filename passes this check; savePlaylist later rejects it with
               // ERROR_SAVING.
               if (!"".equals(filename))
               {
                  savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               
               // Checked before any resources are read, so a cancel that came earlier stops the
               // expansion right away.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander keeps the current playlist's id and title; the lines below
                     // copy its other metadata, and then the four parallel resource arrays are
                     // added as tracks.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // Checked after the build, so a cancel that arrives during addTracks is reported as
               // CANCELLED_EXPANDING rather than success.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
   
                  AudioService.onPlaylistExpanded(playlist);
   
                  if (newPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
                     // The shared playlist is replaced before the optional save, so that save
                     // writes the expanded playlist.
                     currentPlaylist = newPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  
                  if (savePlaylistAfterExpanding)
                  {
                     // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, which replaces
                     // EXPANDED as the stored status.
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // There is no current playlist to expand, so playlistId stays null in the error
               // broadcast.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // Set before savePlaylist checks its inputs, so a save with no current playlist
            // briefly shows SAVING before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL_PLAYLIST.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, the loader is left alone so a running save is not marked
      // cancelled; otherwise a loader that is still loading or saving is cancelled.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
         {
            playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
         }
      }
      
      // An expander that is pending or running is cancelled so that it does not go on after the
      // service is gone.
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel can flag
      // the loader and expander while the worker thread is busy with them.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL_PLAYLIST.equals(action))
         {
            cancelled = true;
            if (playlistFile != null)
            {
               playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }

      // The cancel intent is still queued through super, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
