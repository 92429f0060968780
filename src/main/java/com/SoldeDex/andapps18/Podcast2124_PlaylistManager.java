/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so other components can
 * query progress through the static getters. onHandleIntent dispatches on the action: LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from string-array
 * resources through Playlist.PlaylistExpander, and SAVE writes the static currentPlaylist. Results
 * go out as local broadcasts carrying the filename, the playlist id or the status, and LOAD and
 * EXPAND replace currentPlaylist when they succeed. CANCEL is handled in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or before and after
 * expanding.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2124_PlaylistManager
        extends IntentService {
   /**
    * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
    * that onHandleIntent is running on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a CANCEL intent and not cleared anywhere here, so it stays true for the rest of
    * this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last status written by setStatus; broadcastError copies its name into error
    * broadcasts.
    */
   private volatile PlaylistStatus status;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Static, so it survives between service instances and is shared by LOAD, EXPAND, SAVE and the
    * static accessors.
    */
   private static Playlist currentPlaylist;
   public Podcast2124_PlaylistManager() {
      super("Podcast2124_PlaylistManager");
      // UNKNOWN is held only in memory until the first setStatus call persists a status.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 makes load skip the staleness check, whereas a LOAD intent without this extra
    * gets a one-day limit in onHandleIntent.
    */
   static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.LOAD", null, context, Podcast2124_PlaylistManager.class);
      intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when cancelled, stale, failed, not found or unreadable. A loader that reports
    * isFailed sets ERROR_LOADING.
    */
   private Playlist load(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if (this.playlistLoader == null) {
         return playlist;
      }

      try {
         // The clock is read before open, so the age is measured from when the load began.
         long now = System.currentTimeMillis();
         this.playlistLoader.open(this, filename);
         if (this.playlistLoader.isCancelled()) {
            return playlist;
         }

         if (!this.playlistLoader.isFailed()) {
            // With maxAgeMillisecs 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
            // age exceeds the limit and the result is STALE; a timestamp in the future gives a
            // negative age and is also STALE.
            long age = now - this.playlistLoader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = this.playlistLoader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } else {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      } catch (FileNotFoundException e) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so callers get an answer without a running service instance; when
    * the key is absent the result is UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences("com.SoldeDex.andapps18.Podcast2124.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Matches the start of the action and broadcast names and the preferences file name followed by
    * a dot; the extra keys use a different prefix.
    */
   public static String getPrefix() {
      return "com.SoldeDex.andapps18.Podcast2124.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Podcast2124_PlaylistManager.currentPlaylist = playlist;
   }

   private void save(Playlist playlist, String filename) {
      // A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast
      // that carries the filename only if it is non-null.
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while the
      // status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
         return;
      }

      try {
         this.playlistLoader.save(this, filename);
         // SAVED is set before PLAYLIST_SAVED is broadcast, so a receiver that queries getStatus
         // sees the final state.
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   /**
    * commit writes synchronously, so the static getters in other components see the new status as
    * soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatusPreference("STATUS", status);
   }

   private void broadcastSaved(String filename) {
      final Intent intent = new Intent();
      intent.setAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
      // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatusPreference(String key, PlaylistStatus status) {
      SharedPreferences settings = this.getSharedPreferences("com.SoldeDex.andapps18.Podcast2124.PlaylistManager", Context.MODE_PRIVATE);
      if (settings == null) {
         return;
      }
      SharedPreferences.Editor editor = settings.edit();
      if (editor == null) {
         return;
      }
      editor.putString(key, status.name());
      editor.commit();
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = Podcast2124_PlaylistManager.getStatus(context);
      // EXPANDING counts as loading here and also counts as saving in isSaving.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return Podcast2124_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = Podcast2124_PlaylistManager.getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   private void broadcastError(String filename, String playlistId) {
      final Intent intent = new Intent();
      intent.setAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // Receivers learn from the status which step failed, such as ERROR_SAVING or
      // CANCELLED_EXPANDING.
      intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return Podcast2124_PlaylistManager.currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The service calls onCreate before it delivers any intent, so every broadcast helper finds
      // this set.
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While a save is in progress the loader is not marked cancelled; otherwise a loader that is
      // still loading or saving is flagged CANCELLED.
      if (this.status!=PlaylistStatus.SAVING) {
         if (this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
         }
      }
      // The expander is cancelled whatever the status, but only if it has not finished.
      if (this.playlistExpander != null
              && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      final String action;
      final String filename;
      final long maxAgeMillisecs;
      Playlist playlist;
      Playlist expandedPlaylist;
      Intent intentLoaded;

      if (intent == null) {
         return;
      }
      action = intent.getAction();
      if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.LOAD".equals(action)) {
         // LOADING is persisted before the filename is checked, so a status query sees loading
         // right away.
         this.setStatus(PlaylistStatus.LOADING);
         filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
         // Applies only when the extra is absent, as newLoadIntent always sets it to 0.
         maxAgeMillisecs = intent.getLongExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 1 day in milliseconds
         if (filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }
         playlist = this.load(filename, maxAgeMillisecs);
         // Checked after load returns, because load also returns null when cancelled; a cancel
         // flag from onStartCommand turns even a successful load into CANCELLED_LOADING with no
         // loaded broadcast.
         if (this.cancelled
                 || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                 || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if (playlist != null) {
            if (playlist != null) {
               intentLoaded = new Intent();
               intentLoaded.setAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_LOADED");
               intentLoaded.addCategory("android.intent.category.DEFAULT");
               // currentPlaylist is replaced before the broadcast goes out, so receivers that call
               // getCurrentPlaylist get the new playlist.
               Podcast2124_PlaylistManager.currentPlaylist = playlist;
               intentLoaded.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
               intentLoaded.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(intentLoaded);
            }
            return;
         }
         // The status here was already set by load, for example STALE, NOT_FOUND or ERROR_LOADING.
         Intent intentNotLoaded = new Intent();
         intentNotLoaded.setAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentNotLoaded.addCategory("android.intent.category.DEFAULT");
         // The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
         intentNotLoaded.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", this.status.name());
         intentNotLoaded.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(intentNotLoaded);
         return;
      }

      if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.EXPAND".equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         // Expansion always builds on whatever LOAD or an earlier EXPAND left in currentPlaylist.
         playlist = Podcast2124_PlaylistManager.currentPlaylist;
         if (playlist != null) {
            final String basePlaylistId = playlist.id;
            expandedPlaylist = null;
            // Each id names a string-array resource and defaults to 0 when the extra is missing.
            int filesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expandedPlaylistFilename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
            // Only an empty filename forces false; a null filename still reads the extra, and a
            // true value then makes save report ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(expandedPlaylistFilename)
                    ? false
                    : intent.getBooleanExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (this.cancelled) {
               expandedPlaylist = null;
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlist.id);
               return;
            } else if (playlist != null) {
               Resources resources = this.getResources();
               if (resources != null) {
                  // The expander starts from the base id and title and copies the base playlist's
                  // description, category, author and language before build creates the new
                  // playlist.
                  this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (this.playlistExpander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.playlistExpander.description = playlist.description;
                     this.playlistExpander.category = playlist.category;
                     this.playlistExpander.author = playlist.author;
                     this.playlistExpander.language = playlist.language;

                     expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }

            }

            // Catches a cancel that onStartCommand delivered while addTracks or build was running.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, basePlaylistId);
               return;
            }

            if (expandedPlaylist != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the base playlist, and currentPlaylist is switched to the
               // expanded one just below.
               AudioService.onPlaylistExpanded(playlist);
               if (expandedPlaylist != null) {
                  // Broadcast the expanded playlist
                  intentLoaded = new Intent();
                  intentLoaded.setAction("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  intentLoaded.addCategory("android.intent.category.DEFAULT");
                  Podcast2124_PlaylistManager.currentPlaylist = expandedPlaylist;
                  intentLoaded.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(intentLoaded);
               }
               // The save runs after the expanded broadcast, so PLAYLIST_EXPANDED always precedes
               // PLAYLIST_SAVED or the save error.
               if (saveAfterExpanding) {
                  // Save the expanded playlist
                  this.save(expandedPlaylist, expandedPlaylistFilename);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, basePlaylistId);
            }
         } else {
            // With no current playlist there is no id to report, so the error carries neither a
            // filename nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
         }
         return;
      }

      if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.SAVE".equals(action)) {
         // save sets SAVING again once its arguments pass its checks, or ERROR_SAVING if there is
         // no playlist or filename.
         this.setStatus(PlaylistStatus.SAVING);
         filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
         this.save(Podcast2124_PlaylistManager.currentPlaylist, filename);
      } else if ("com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.CANCEL".equals(action)) {
         // Occurs in onStartCommand()
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
      // earlier intent is still being handled on the worker thread.
      if (intent != null
              && "com.SoldeDex.andapps18.Podcast2124.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
         }
         if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }
         // Stopping the service leads to onDestroy, which repeats the cancellation on the loader
         // and the expander.
         this.stopSelf();
      }
      // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
