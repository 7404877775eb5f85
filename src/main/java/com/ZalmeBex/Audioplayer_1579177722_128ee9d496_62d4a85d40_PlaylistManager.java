package com.ZalmeBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZalmeBex.Playlist.PlaylistExpander;
import com.ZalmeBex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving Playlist data.
 * <p/>
 * Specify the following intent extras:
 * <ul>
 * <li>String PlaylistManager.extra.FILENAME {filename for the playlist}</li>
 * </ul>
 * <p/>
 * Send commands to this service by starting it with an intent and the following action (in the intent):
 * <ul>
 * <li>LOAD - load playlist from a file</li>
 * <li>EXPAND - expand the current playlist from resource arrays</li>
 * <li>SAVE - save playlist to a file</li>
 * <li>CANCEL - cancel loading, expanding or saving the playlist</li>
 * </ul>
 */
public class Audioplayer_1579177722_128ee9d496_62d4a85d40_PlaylistManager extends IntentService {

    // actions this service will accept
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action strings share the prefix from getActionPrefix(), so each one is unique to this
     * service. Static initialisation calls that method before any instance exists.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcasts this service will send
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // default maximum playlist age in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    // extras we will look for in the intent
    public static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
    /**
     * Private on purpose. createLoadIntent sets it to 0, and a value of 0 or less turns off the
     * age check in loadPlaylist, so only intents built outside that helper get the one-day
     * default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS"; // used internally
    public static final String EXTRA_FILES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";

    // preferences
    public static final String PREFERENCES_NAME = "com.ZalmeBex.Audioplayer_1579177722_128ee9d496_62d4a85d40.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";

    // currently loaded playlist
    private static Playlist currentPlaylist = null;

    // loader this service will use to load/save the playlist file
    private volatile PlaylistLoader loader;

    // expander we will use to expand the playlist
    private volatile PlaylistExpander expander;

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // cancelled flag
    private volatile boolean cancelled;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1579177722_128ee9d496_62d4a85d40_PlaylistManager() {
        // The name given to IntentService's worker thread. Every action except CANCEL runs one at
        // a time on that thread, in the order it arrived.
        super("Audioplayer_1579177722_128ee9d496_62d4a85d40_PlaylistManager");
    }

    /**
     * Return an intent for loading the playlist
     *
     * @param parentContext The current activity's Context
     * @param filename      The playlist's filename
     * @return The intent
     */
    static Intent createLoadIntent(Context parentContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, parentContext, Audioplayer_1579177722_128ee9d496_62d4a85d40_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0L turns off staleness: loadPlaylist only checks the age when maxAgeMillis > 0, so a
        // playlist loaded through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Return the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in private preferences so that callers outside this service
        // (isExpanding and the others) can read it without binding to the service.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant. Renaming an enum constant therefore breaks reading a
                // status saved earlier.
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.ZalmeBex.Audioplayer_1579177722_128ee9d496_62d4a85d40.PlaylistManager.";
    }

    /**
     * Set the current playlist
     *
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is a static field, shared with every service instance and with callers.
        // broadcastPlaylistLoaded and broadcastPlaylistExpanded also overwrite it.
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist.
     *
     * @param playlist The current playlist
     * @param filename The filename to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and drops through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return stops the error path below from running after a successful
                    // save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preference are written together. The field goes into broadcasts, and
        // the preference is what the static isX helpers read.
        saveStatus(PREFERENCE_STATUS, status);
    }

    /*
    Send BROADCAST_PLAYLIST_SAVED
     */
    private void broadcastPlaylistSaved(String filename) {
        // send broadcast that we have saved the Playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
   Save the playlist status
   */
    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously, so the new status can be read back as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /*
    Send error broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        // send broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with the broadcast so that receivers can tell one failure kind
        // from another, for example NOT_FOUND versus ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Return a reference to the current playlist
     *
     * @return The Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method to see if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to see if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to see if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        // broadcastManager is only set here, so the broadcast methods need onCreate to have run
        // first.
        super.onCreate();

        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed - cancel any loading or expanding
     * that is still running
     */
    @Override
    public void onDestroy() {

        // cancel any loading (unless saving) or expanding
        if (status != PlaylistStatus.SAVING) {
            // A save that is still running is not cancelled when the service is destroyed, so a
            // playlist file is not left half written.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.flag = PlaylistLoader.LoaderFlag.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This service will handle intents
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // max playlist age in milliseconds - if playlist was loaded more than this time ago, we
                // should load a fresh copy of it
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // load playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrives while loading takes priority over the result, and
                    // reports CANCELLED_LOADING even if the load itself succeeded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // playlist could be null if it could not be loaded or if it is too old
                        if (playlist != null) {
                            // send broadcast that we have loaded the Playlist
                            if (playlist != null) {

                                broadcastPlaylistLoaded(filename, playlist);
                            }
                        } else {
                            // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed
                            // loader. Receivers read EXTRA_STATUS to find out which one happened.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand playlist
                Playlist playlist = null;
                // A local copy is taken so that the static field can change during expansion
                // without swapping the playlist being expanded.
                final Playlist plistObj = currentPlaylist;
                if (plistObj != null) {
                    final String playlistId = plistObj.id;

                    // get resource IDs of arrays to expand the playlist with
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. It is caught later in savePlaylist, which
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand the playlist contents if we were not cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plistObj.id);
                        return;
                    } else if (plistObj != null) {
                        // expand playlist
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(plistObj.id, plistObj.name);
                            if (expander != null) {
                                // A missing extra defaults to resource ID 0. getStringArray(0)
                                // throws Resources.NotFoundException, so all four array IDs must
                                // be supplied.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy fields we will use for the expanded Playlist
                                expander.title = plistObj.title;
                                expander.subtitle = plistObj.subtitle;
                                expander.description = plistObj.description;
                                expander.image = plistObj.image;

                                // expand the playlist and convert it into a Playlist object
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // playlist could have been cancelled during expansion
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // The service is given the expanded playlist, which reaches
                            // currentPlaylist inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);

                            // send broadcast that we have expanded the playlist
                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }

                            // save the playlist if enabled
                            if (saveAfterExpanding) {
                                // The playlist is saved only after currentPlaylist has been
                                // replaced by the broadcast, and the status then moves from
                                // EXPANDED to SAVING.
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself. Setting it here means the status shows
                // SAVING even before the filename is checked.
                setStatus(PlaylistStatus.SAVING);

                // filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save playlist
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /*
    Send BROADCAST_PLAYLIST_EXPANDED
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // send broadcast that we have expanded the Playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced before the broadcast goes out, so receivers that
        // call getCurrentPlaylist see the expanded one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /*
    Send BROADCAST_PLAYLIST_NOT_LOADED
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // send broadcast that we have not loaded the Playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
    Send BROADCAST_PLAYLIST_LOADED
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // send broadcast that we have loaded the Playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist must be assigned before sending, because receivers look the playlist up
        // by the ID in the broadcast.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /*
    Load the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // create playlist loader
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // load the playlist file
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check to see if the playlist file is too old
                    long ageMillis = now - loader.timestamp;
                    // A negative age means the file's timestamp is in the future, and that is
                    // treated as stale too. For example, with a max of 86400000 ms, an age of
                    // 90000000 ms is STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // convert the loaded data into a Playlist object
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handles the CANCEL action right away, before any queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread, which is why these fields are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.flag = PlaylistLoader.LoaderFlag.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf makes onDestroy run, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
