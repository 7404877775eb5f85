/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by intents whose action strings share the prefix from getPackagePrefix. Each request moves a
 * status through setStatus, which keeps it in a volatile field and also writes its name to shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can read it from a
 * Context. Results go out as local broadcasts carrying the status name, filename or playlist id. A
 * successful load or expand replaces the static current playlist, which later expand and save
 * requests work from. A cancel intent is caught in onStartCommand before it is queued; it sets the
 * cancelled flag and marks any active loader or expander cancelled.
 */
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

public class Audioplayer_1579177721_a630d20cd2_5830d520e6_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and outlives a stopped one; the
     * expand and save actions read it, and successful loads and expands overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so every later request handled
     * by the same instance also sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Default age limit for a load intent that has no max-age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, one day.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Builds an explicit intent that starts this service with the load action; because it stores a
     * max age of 0, loads started this way skip the staleness check, and the one-day default
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177721_a630d20cd2_5830d520e6_PlaylistManager.class);
        // This extra is required.
        intent.putExtra(EXTRA_FILENAME, filePath);
        // A value of 0 or less disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file and checks its age against the loader's timestamp before it loads the tracks.
     * On success it stores FRESH and passes the playlist to the audio service before returning it.
     * On failure it returns null and records the reason through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus reason = null;

            try {
                // Sampled before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = (now - loader.timestamp);

                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age, which also counts as stale unless the check
                    // is disabled by a limit of 0 or less.
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        playlist = loader.load(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist before onHandleIntent sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        reason = PlaylistStatus.STALE;
                    }
                } else if (loader.isFailed()) {
                    reason = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // This probably means the file has not been saved yet.
                reason = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                // Error loading file.
                e.printStackTrace();
                reason = PlaylistStatus.ERROR_LOADING;
            }
            
            // A cancelled open leaves reason null, so the status stays LOADING and the caller's
            // cancel check reports it.
            if (reason != null) {
                setStatus(reason);
            }
        }
        
        return playlist;
    }

    /**
     * Each action is the package prefix followed by a suffix, for example ACTION_LOAD is the
     * prefix plus "action.LOAD". onHandleIntent and onStartCommand match actions with equals, so
     * senders must use these exact strings.
     */
    static private final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    static private final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    static private final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    static private final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    static public String getPackagePrefix() {
        return "com.ZalmeBex.Audioplayer_1579177721_a630d20cd2_5830d520e6.PlaylistManager.";
    }

    /**
     * Extra keys use their own fixed prefix, not getPackagePrefix, so senders must use these
     * constants rather than build keys from the prefix.
     */
    static final String EXTRA_FILES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
    
    /**
     * Reads the status that putStoredStatus last wrote to the same preferences file, and returns
     * UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.ZalmeBex.Audioplayer_1579177721_a630d20cd2_5830d520e6.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Updates the in-memory status that broadcasts report, then persists it so the static helpers
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStoredStatus("STATUS", status);
    }
    
    private void putStoredStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ZalmeBex.Audioplayer_1579177721_a630d20cd2_5830d520e6.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is saved
                // before the broadcast that follows is sent.
                editor.commit();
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
     * IntentService requires this no-argument constructor; the name passed to super names its
     * worker thread.
     */
    public Audioplayer_1579177721_a630d20cd2_5830d520e6_PlaylistManager() {
        super("Audioplayer_1579177721_a630d20cd2_5830d520e6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set once per instance, before any intent reaches onHandleIntent, so every broadcast call
        // can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver that savePlaylist creates, so the SAVING check
        // keeps a save in progress from being marked cancelled; an active expander is cancelled
        // whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This method is called on a background thread in the
        // service's process.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day limit; createLoadIntent stores 0,
                // which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                
                // A null or empty filename stores ERROR_LOADING and reports it without creating a
                // loader.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrives during open or load
                // overrides any result and reports CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // The status name that loadPlaylist left, such as NOT_FOUND or STALE, tells
                // receivers why nothing was loaded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if ((playlist != null) && (playlist != null)) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist changes only on success, so a failed load leaves
                    // the previous one for expand and save.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from four string-array resources whose ids arrive
                // in the intent and, if the intent asks, saves the result afterward.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // A missing id extra gives 0, and getStringArray rejects id 0 with
                // Resources.NotFoundException.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // still passes this test; savePlaylist then rejects it and stores ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Catches only a cancel received before expansion begins; one that arrives during
                // addTracks is caught by the expander.isCancelled check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            String[] paths = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                paths = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Copies description, narrator, author and cover art from the
                                // current playlist onto the expander, which carries them into the
                                // built playlist.
                                expander.description = playlist.description;
                                expander.narrator = playlist.narrator;
                                expander.author = playlist.author;
                                expander.coverArt = playlist.coverArt;

                                expandedPlaylist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                // Null here when getResources returned null, for example, so the expander was
                // never built.
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                // EXPANDED is stored before the audio service and receivers are notified, so a
                // receiver that queries isExpanding already gets false.
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service is passed the expanded playlist, as the broadcast is.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if ((expandedPlaylist != null) && (expandedPlaylist != null)) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // savePlaylist runs after the expanded broadcast has been sent and moves the
                // status on to SAVING, then to SAVED or ERROR_SAVING.
                if (!saveAfterExpanding || (playlist == null)) {
                    return;
                }

                savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the current static playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a loader built around it, which also becomes the loader that
     * cancellation and onDestroy check. Success stores SAVED and sends the saved broadcast. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                
                // Returning here skips the error path below, which the other cases share.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        setStatus(PlaylistStatus.ERROR_SAVING);
    
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
    
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sends the current status name so receivers can tell which operation failed or was cancelled;
     * the filename and the playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
    
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
    
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent joins the worker queue.
     * Cancel is handled here because in onHandleIntent it would run only after the work it is
     * meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, and its onDestroy then cancels active work
                // under the rules there.
                stopSelf();
            }
        }

        // The cancel intent still goes to super, so it is queued and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
