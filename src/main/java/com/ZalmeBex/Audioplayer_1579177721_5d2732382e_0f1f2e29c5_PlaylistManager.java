/*
 * Runs playlist work on a background queue: LOAD reads a stored playlist only if it is recent
 * enough, EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * instance and in private SharedPreferences, so the static readStatus helpers can query it from
 * any ContextWrapper, and each outcome is reported through local broadcasts. A successful load or
 * expansion stores its result in the static currentPlaylist, which later EXPAND and SAVE intents
 * read, so a load or setCurrentPlaylist must come first. CANCEL is acted on as soon as it arrives,
 * in onStartCommand, by flagging whichever loader or expander is active.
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

public class Audioplayer_1579177721_5d2732382e_0f1f2e29c5_PlaylistManager extends IntentService {

    /**
     * Prefix for the intent actions this service accepts; broadcast actions extend it with
     * "broadcast.".
     */
    private static final String ACTION_BASE =
        "com.ZalmeBex.Audioplayer_1579177721_5d2732382e_0f1f2e29c5.PlaylistManager.";
    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /**
     * Name of the preferences file that holds the last status under STATUS_KEY; setStatus writes
     * it and readStatus reads it.
     */
    private static final String STATUS_STORE_NAME =
        "com.ZalmeBex.Audioplayer_1579177721_5d2732382e_0f1f2e29c5.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD =
        ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        ACTION_BROADCAST_BASE + "ERROR";

    private static final String EXTRA_PLAYLIST_ID =
        "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
        "com.ZalmeBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.ZalmeBex.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives one service instance and is shared with the static accessors; it is
     * set by the loaded and expanded broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread, and checked by LOAD and
     * EXPAND handling on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
     * worker thread is using; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1579177721_5d2732382e_0f1f2e29c5_PlaylistManager() {
        super("Audioplayer_1579177721_5d2732382e_0f1f2e29c5_PlaylistManager");
    }

    /**
     * Opens the stored file, compares its timestamp with now, and reads it only when it is within
     * maxAgeMillisecs, setting status to FRESH, STALE, NOT_FOUND or ERROR_LOADING; the result is
     * non-null only after a FRESH read. If the loader reports cancellation without failure, status
     * stays LOADING and the caller detects the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a file saved two hours ago gives 7,200,000 ms, which is within the
                    // one-day default of 86,400,000 ms, so it is read. A timestamp later than now
                    // gives a negative age and counts as stale unless the max age is zero or less.
                    long modifiedMillisecs = now - loader.timestamp;
                    // A max age of zero or less accepts the stored playlist regardless of its age
                    if (maxAgeMillisecs <= 0L
                          || (modifiedMillisecs >= 0L && modifiedMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any broadcast goes out.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(STATUS_STORE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Publishing the playlist as currentPlaylist here is what lets later EXPAND and SAVE intents
     * find it; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sent when loading ended without a playlist; the status extra tells receivers why, for
     * example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so this one action covers every failure and cancellation;
     * the filename and playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING. Otherwise status goes to SAVING, then
     * to SAVED with a saved broadcast, or to ERROR_SAVING with an error broadcast if the write
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field so a CANCEL intent can flag it, while onDestroy sees SAVING
        // and leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been stored yet; it needs no
     * service instance, only a ContextWrapper.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctxWrapper.getSharedPreferences(STATUS_STORE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file at any age; an intent without this
     * extra gets the one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1579177721_5d2732382e_0f1f2e29c5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while SAVING, so a save in progress is not interrupted
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
              && (loader.isStarted() || loader.isRunning())) {
            loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (one day) when the intent carries no max age.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is reported as CANCELLED_LOADING rather than
                    // loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                          || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist published by an earlier load, expansion or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four IDs must name a string-array resource; a missing extra
                    // reads as 0.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when it is requested; a null filename still passes this
                    // check and then ends in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)
                             && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files =
                                    resources.getStringArray(filesResId);
                                String[] titles =
                                    resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypeResId);
                                // Metadata not passed to the expander's constructor is copied over
                                // so the built playlist keeps it.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist =
                                    expander.expand(
                                            files, titles, descriptions,
                                            trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist; only a result that was not
                    // cancelled becomes EXPANDED, reaches AudioService, is broadcast and is
                    // optionally saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null one ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still started or running, except while saving.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
