package com.ZalmeBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * Playlist loading, expansion, and saving requests and reporting
 * the results via a broadcast {@link Intent}.
 */
public class Audioplayer_1579177724_95a26033c0_318bb0661c_PlaylistManager extends IntentService {
   
   /**
    * 
    * @param context The context from which we want to load a playlist
    * @param filename The name of the file
    * @return An {@link Intent} to load the playlist
    */
   static Intent createLoadIntent(Context context, String filename) {
      // The action string must match the LOAD constant tested in onHandleIntent, or the request is
      // silently ignored.
      Intent intent = new Intent("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.LOAD", null, context, 
            Audioplayer_1579177724_95a26033c0_318bb0661c_PlaylistManager.class);
      intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
      // No maximum age: the playlist is loaded however old it is
      intent.putExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * @param context The context from which the status will be read
    * @return The {@link PlaylistStatus} of the currently running task
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // UNKNOWN is returned when nothing has been stored yet, so a service that never ran reads as
      // UNKNOWN rather than as an error.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = 
            context.getSharedPreferences("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         // The stored string is parsed with valueOf, so any value that is not an exact
         // PlaylistStatus name throws IllegalArgumentException here.
         status = PlaylistStatus.valueOf(
               prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * @return The prefix of the actions for Intents, ending with a '.'
    */
   public static String getActionPrefix() {
      // Callers append action or broadcast names to this prefix, so it has to stay identical to
      // the literal strings used in this class.
      return "com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.";
   }
   
   /**
    * Cache of the currently loaded {@link Playlist}
    */
   private static Playlist currentPlaylist;
   
   /**
    * @return The current active {@link Playlist}
    */
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   
   /**
    * @param playlist The {@link Playlist} that is currently in progress.
    */
   static void setCurrentPlaylist(Playlist playlist) { 
      Audioplayer_1579177724_95a26033c0_318bb0661c_PlaylistManager.currentPlaylist = playlist; 
   }
   
   /**
    * @param context The context to check for the status of the expansion
    * @return TRUE if the status is {@link PlaylistStatus#EXPANDING}
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * @param context The context to check for the status of the expansion
    * @return TRUE if the status is {@link PlaylistStatus#LOADING} or 
    * {@link PlaylistStatus#EXPANDING}
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * @param context The context to check for the status of the saving and/or expansion
    * @return TRUE if the status is {@link PlaylistStatus#SAVING} or 
    * {@link PlaylistStatus#EXPANDING}
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }
         
   
   /**
    * Kept volatile because onStartCommand and onDestroy read it on the main thread while
    * onHandleIntent writes it on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   private volatile Playlist.PlaylistLoader loader;
   
   private volatile Playlist.PlaylistExpander expander;
   
   private LocalBroadcastManager broadcastManager;

   /**
    * Set from onStartCommand on the main thread and polled by the worker; once true it is never
    * reset for the life of this instance.
    */
   private volatile boolean cancelled;
   
   /**
    * Creates an IntentService.  Invoked by the system when the service 
    * is first instantiated.
    */
   public Audioplayer_1579177724_95a26033c0_318bb0661c_PlaylistManager() {
      super(Audioplayer_1579177724_95a26033c0_318bb0661c_PlaylistManager.class.getSimpleName());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.LOAD".equals(action)) {
            // We will load a playlist
            setStatus(PlaylistStatus.LOADING);
            // Get the file name out of the intent
            String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit (86400000 ms); createLoadIntent passes 0
            // explicitly, which turns the age check off.
            long maxAge = intent.getLongExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                  86400000L);
            // Empty and null names are rejected before any file access, and the error broadcast
            // goes out without a filename extra.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // Load
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading returns, so a cancelled load is reported as
            // CANCELLED_LOADING even if a playlist was produced.
            if (this.cancelled || 
                  (loader != null && loader.isCancelled()) || 
                  (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else if (playlist != null) {
               // The playlist has loaded 
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Save our playlist as current
                  currentPlaylist = playlist;
                  // Add some Extras so the receiver can retrieve and use data 
                  // from the received Intent
                  broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
                  // Receivers look the playlist up by id through getCurrentPlaylist, so
                  // currentPlaylist is assigned before this broadcast goes out.
                  broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  // Broadcast the Intent
                  broadcastManager.sendBroadcast(broadcastIntent); 
               }
            } else {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Add some Extras so the receiver can retrieve and use data 
               // from the received Intent
               broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", status.name());
               broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
               // Broadcast the Intent
               broadcastManager.sendBroadcast(broadcastIntent); 
            }
         } else if ("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.EXPAND".equals(action)) {
            // We will expand our current playlist
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            Playlist oldPlaylist = getCurrentPlaylist();
            String expandedId = null;
            if (oldPlaylist != null) {
               expandedId = oldPlaylist.id;
               // Each resource id defaults to 0 when absent; getStringArray on id 0 throws
               // Resources.NotFoundException.
               int audioResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descsResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
               boolean save = 
                  !"".equals(filename) && intent.getBooleanExtra("com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               } else if (oldPlaylist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // A new expander replaces any earlier one, so cancel requests only reach the
                     // expansion currently running.
                     this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                     if (this.expander != null) {
                        String[] files = 
                           resources.getStringArray(audioResId);
                        String[] titles =
                           resources.getStringArray(titlesResId);
                        String[] descs =
                              resources.getStringArray(descsResId);
                        String[] trackTypes =
                              resources.getStringArray(trackTypesResId);
                        // Copy settings from the original playlist into the expanded one
                        this.expander.baseUrl = oldPlaylist.baseUrl;
                        this.expander.infoBase = oldPlaylist.infoBase;
                        this.expander.infoUrl = oldPlaylist.infoUrl;
                        this.expander.author = oldPlaylist.author;
                        // The expander's copies of baseUrl, infoBase, infoUrl and author must be
                        // set before expand() so the new playlist carries them over.
                        expanded = 
                           expander.expand(files, titles, descs, trackTypes).getPlaylist();
                     }
                  }
               }
               // The cancel flag is checked before the result, so a cancelled expansion is never
               // published even if expand() returned a playlist.
               if (this.expander != null && this.expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, expandedId);
               } else if (expanded != null) {
                  // The playlist has expanded
                  setStatus(PlaylistStatus.EXPANDED);
                  if (oldPlaylist != null) {
                     // AudioService is told about the expanded playlist before currentPlaylist is
                     // swapped to it.
                     AudioService.playlistExpanded(expanded);
                     if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save our new, expanded playlist as current
                        currentPlaylist = expanded;
                        // Add some Extras so the receiver can retrieve and use data 
                        // from the received Intent
                        broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        // Broadcast the Intent
                        broadcastManager.sendBroadcast(broadcastIntent); 
                     }
                     // Saving happens after the EXPANDED broadcast, so listeners may see EXPANDED
                     // and then SAVING or SAVED as the stored status.
                     if (save) {
                        // Save the expanded file if we must
                        this.savePlaylist(expanded, filename);
                     }
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, expandedId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, expandedId);
            }
         } else if ("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.SAVE".equals(action)) {
            // Save the new playlist
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME"));
         } else if ("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * @param file The file from which we'll load the playlist
    * @param maxAge The maximum age in milliseconds, or 0 for no limit
    * @return Loads the {@link Playlist} from a local file
    */
   private Playlist loadPlaylist(String file, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // The time is taken before reading, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            this.loader.read(this, file);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // A timestamp in the future gives a negative age, which also counts as stale;
               // maxAge 0 or less skips the check entirely.
               if (maxAge > 0 && (age < 0 || age > maxAge)) {
                  // A stale playlist is not returned, so the caller reports it through
                  // PLAYLIST_NOT_LOADED with status STALE.
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.playlistLoaded(playlist);
               }
            } else if (this.loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Stores the current status in the shared preferences
    * @param status The current status
    */
   private void setStatus(PlaylistStatus status) {
      // The field is set before the preference is written, so broadcastError reads the new status
      // even if the write fails.
      this.status = status;
      this.saveStatus("STATUS", status);
   }
   
   /**
    * Initialize the local broadcast manager
    */
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   /**
    * Stop the background loader or expander
    */
   @Override
   public void onDestroy() {
      // A loader that is writing during SAVING is left alone, so destroying the service does not
      // interrupt a save.
      if (status != PlaylistStatus.SAVING && this.loader != null) {
         if (loader.isRunning() || loader.isPending()) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
      }
      if (this.expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            this.expander.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * Called when the service is told to cancel its task;
    * {@inheritDoc}
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.action.CANCEL".equals(action)) {
            // Runs on the main thread before the intent is queued; the worker sees the flag only
            // at its next check.
            this.cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
               this.expander.cancel();
            }
            this.stopSelf();
         }
      }
      // The CANCEL intent is still queued, where onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Saves the status in the app's shared preferences
    * @param key The key for the preference
    * @param status The playlist's status
    */
   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               prefsEditor.putString(key, status.name());
               // commit() writes synchronously, so a getStatus call from another component right
               // after sees the new value.
               prefsEditor.commit();
            }
      }
   }
   
   /**
    * Broadcast the result of the save operation
    * @param filename The playlist's filename
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Add some Extras so the receiver can retrieve and use data 
      // from the received Intent
      broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
      // Broadcast the Intent
      broadcastManager.sendBroadcast(broadcastIntent); 
   }
   
   /**
    * Saves the given playlist to a local file
    * @param playlist The playlist to save
    * @param file The file to which we will save it
    */
   private void savePlaylist(Playlist playlist, String file) {
      if (playlist == null || file == null || "".equals(file)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(file, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Reuses the loader field, so a cancel sent during the save marks this writer as
         // CANCELLED.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null) {
            try {
               this.loader.write(this, file);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(file);
            } catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(file, null);
            }
         }
      }
   }

   /**
    * Broadcast a load, expand or save error
    * @param filename The file to which we tried to save, or from which we tried to load
    * @param playlistId The playlist involved in the operation
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177724_95a26033c0_318bb0661c.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Add the status to the Intent so we know the exact reason for the failure
      broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         // File name
         broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      // Broadcast the Intent
      broadcastManager.sendBroadcast(broadcastIntent); 
   }
}
