/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so static
 * helpers such as isExpanding can read it from any ContextWrapper, even with no running instance.
 * A loaded or expanded Playlist is kept in the static currentPlaylist, which expand and save read,
 * so a load or setCurrentPlaylist must come before either. Cancel intents are acted on in
 * onStartCommand on the main thread and reach the running job through the volatile cancelled,
 * loader and expander fields.
 */
package com.ZalmeBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579177722_2690b44176_1f3a5c8067_PlaylistManager extends IntentService {
  /**
   * PACKAGE_NAME + '.' + CLASS_NAME also names the SharedPreferences file that holds the status,
   * so getStatus and putStatus agree only while both build that name the same way.
   */
  private static final String PACKAGE_NAME = "com.ZalmeBex" + '.' + "Audioplayer_1579177722_2690b44176_1f3a5c8067";
  private static final String CLASS_NAME = "PlaylistManager";
  /**
   * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private static final String ACTION_BASE_NAME = PACKAGE_NAME + '.' + CLASS_NAME + '.';
  private static final String ACTION_LOAD     = ACTION_BASE_NAME + "action.LOAD";
  private static final String ACTION_EXPAND   = ACTION_BASE_NAME + "action.EXPAND";
  private static final String ACTION_SAVE     = ACTION_BASE_NAME + "action.SAVE";
  private static final String ACTION_CANCEL   = ACTION_BASE_NAME + "action.CANCEL";

  // Extras use a shorter prefix than the actions.
  public static final String EXTRA_BASE_NAME = "com.ZalmeBex" + '.' + CLASS_NAME + '.';

  /**
   * Extra keys are public so senders and receivers can use them; EXTRA_STATUS carries a
   * PlaylistStatus name in error and not-loaded broadcasts.
   */
  public static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_BASE_NAME + "extra.STATUS";

  /**
   * Broadcast actions start with ACTION_BASE_NAME, so the prefix from getActionPrefix matches all
   * of them.
   */
  public static final String ACTION_BROADCAST_NAME = ACTION_BASE_NAME + "broadcast.";
  public static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_NAME + "PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_NAME + "PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_NAME + "PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_NAME + "PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_NAME + "ERROR";

  /**
   * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
   * setCurrentPlaylist; broadcastPlaylist replaces it on each successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read and stop these on the main thread while
   * onHandleIntent works on the worker thread; savePlaylist also reuses loader to write.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only onStartCommand sets this and nothing here clears it, so once set, each later load or
   * expand handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  public Audioplayer_1579177722_2690b44176_1f3a5c8067_PlaylistManager() {
    super("Audioplayer_1579177722_2690b44176_1f3a5c8067_PlaylistManager");
  }


  /**
   * Returns UNKNOWN when the key is absent; the stored string must name a PlaylistStatus constant,
   * since valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + '.' + CLASS_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /**
   * Builds an Intent that asks this service to load a Playlist from the given file.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177722_2690b44176_1f3a5c8067_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so loads started from this intent
    // accept a saved file of any age; the 24-hour default applies only when the extra is missing.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the common prefix of this service's action names.
   */
  public static String getActionPrefix() {
    return ACTION_BASE_NAME;
  }


  /**
   * Returns null for stale, missing, failed or cancelled loads, leaving the reason in status; a
   * cancelled load that did not fail leaves status at LOADING for onHandleIntent to turn into
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    long timestamp = 0;
    Playlist rtn = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Example: maxAgeMillisecs 86400000 and a loader timestamp 90000000 ms before now give age
        // 90000000, which exceeds the limit, so status becomes STALE and null is returned.
        timestamp = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = timestamp - loader.timestamp;

          // A negative age, a file timestamp after now, counts as stale whenever a limit is set.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            rtn = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent broadcasts it and makes it
            // current.
            AudioService.onPlaylistLoaded(rtn);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return rtn;
  } 


  /**
   * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
   * broadcast before any write; SAVING during the write keeps onDestroy from stopping loader,
   * which now holds this writer.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Reads the persisted status, not this instance's field, so it works from any context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }


  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }


  /**
   * The in-memory field is what broadcastError and the not-loaded broadcast put in EXTRA_STATUS;
   * the persisted copy is what the static queries read.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }


  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + '.' + CLASS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call after setStatus returns sees the new
        // value; its boolean result is ignored.
        prefsEditor.commit();
      }
    }
  }


  private void broadcastSaved(String filename) {
    Intent intent = new Intent();

    intent.setAction(ACTION_BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Filename and playlistId extras are added only when non-null, so receivers must allow either to
   * be absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // An in-progress save is left running; the loader flag and expander.cancel only ask the jobs
    // to stop and do not wait.
    if (status != PlaylistStatus.SAVING) {
      // Ask any running loader to quit.
      if (loader != null && (loader.isActive() || loader.isPending())) {
        loader.flag = Playlist.PlaylistLoader.LoaderFlag.STOP;
      }
    }
    // Ask any running expander to quit.
    if (expander != null && (expander.isActive() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        String filename;
        Playlist playlist;
        long maxAgeMillisecs;

        // LOADING is written before validation so isLoadingOrExpanding reports true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // By default, accept a saved Playlist up to 24 hours old.
        maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1 * 24 * 60 * 60 * 1000L));
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMillisecs);
        // cancelled catches a cancel that came before the loader existed; loader.isCancelled
        // catches one during the load.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          broadcastPlaylist(ACTION_BROADCAST_LOADED, filename, playlist);
        } else {
          // Covers stale, not found and failed loads; EXTRA_STATUS says which, such as STALE.
          Intent notLoadedIntent = new Intent();

          notLoadedIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist = null;
        Resources resources;

        setStatus(PlaylistStatus.EXPANDING);
        // A null current playlist ends in ERROR_EXPANDING with an error broadcast carrying no
        // filename or id.
        playlist = getCurrentPlaylist();
        if (playlist != null) {
          String rssUrl = playlist.id;
          // Each resource id extra defaults to 0, which is not a valid resource id; getStringArray
          // throws Resources.NotFoundException for it, so senders must supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here; with a null filename and the flag true,
          // the expanded broadcast is sent and savePlaylist then rejects the null with
          // ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

          if (cancelled == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          } else if (playlist != null && (resources = getResources()) != null) {
            // Copies the metadata so the expanded playlist keeps author, cover image, description
            // and category.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              expander.author = playlist.author;
              expander.coverImage = playlist.coverImage;
              expander.description = playlist.description;
              expander.category = playlist.category;
              playlist = expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                      resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
                      .getPlaylist();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // The cancel check comes first, so a cancelled expansion is reported as cancelled even
          // when a playlist came back.
          if (expander != null && expander.isCancelled() == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rssUrl);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Passes the expanded playlist; broadcastPlaylist makes it current on the next line.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylist(ACTION_BROADCAST_EXPANDED, filename, playlist);
            if (saveAfterExpanding) {
              // Saving replaces EXPANDED, so the persisted status ends as SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, rssUrl);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        String filename;
        Playlist playlist;

        setStatus(PlaylistStatus.SAVING);
        // A null current playlist makes savePlaylist finish with ERROR_SAVING.
        playlist = getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.flag = Playlist.PlaylistLoader.LoaderFlag.STOP;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Makes the playlist current, then broadcasts its id; a null playlist sends nothing and leaves
   * currentPlaylist unchanged.
   */
  private void broadcastPlaylist(String broadcastType, String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();

      intent.setAction(broadcastType);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      // Reference comparison: the filename is attached only when the caller passes the
      // ACTION_BROADCAST_LOADED constant itself, as the load path does.
      if (broadcastType == ACTION_BROADCAST_LOADED) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

}
