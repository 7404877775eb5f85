/*
 * Background intent service that loads, expands and saves a playlist, handling queued intents one
 * at a time on the IntentService worker thread. Each step writes its status both to a volatile
 * field and to private shared preferences, so other components can query it through the static
 * readers. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist lives in a static field shared across service instances; EXPAND
 * and SAVE work on that field, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on
 * in onStartCommand so it can reach a loader or expander that is still running.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.ZalmeBex." + "Audioplayer_1579177723_d27e5a8372_b284c4a3a3." + "PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ZalmeBex.PlaylistManager.extra.";
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * The action prefix without its trailing dot names the preferences file that holds the status.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    // Key under which the last status is kept in the preferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives each service instance, because an IntentService stops
     * itself once its queue is empty. EXPAND and SAVE read it; a LOAD that succeeds, an EXPAND
     * that succeeds, or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
     * true it is never reset in this instance, so later LOAD and EXPAND intents end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcasts send its name, while other components
     * read the stored copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and the loader below are kept in fields so onStartCommand and onDestroy can
     * cancel whichever one is in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set in onCreate; every broadcast this service sends goes through it, so they stay within the
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1579177723_d27e5a8372_b284c4a3a3_" + "PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other classes choose the playlist that EXPAND and SAVE work on, without a LOAD.
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            res = PlaylistStatus.valueOf(status);
        }
        return res;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the stored playlist is used
     * however old it is. An intent without this extra would get the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the built playlist only when the loader finished without cancellation or failure and
     * its timestamp is fresh enough. Other outcomes return null and leave the reason in status as
     * STALE, ERROR_LOADING or NOT_FOUND; a cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and data stamped 90000000 ms before now,
                    // age exceeds the limit and the result is STALE. A negative age, where the
                    // stamp is later than now, is also STALE unless maxAgeMillis is 0 or less.
                    long age = now - playlistLoader.loadedAt;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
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
     * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
     * error broadcast. An IOException does the same after printing its trace; only a successful
     * write broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when it is running or pending and no save is in
        // progress, so a save that is still writing is left alone when the service stops.
        if (!(status == PlaylistStatus.SAVING || playlistLoader == null || (!playlistLoader.isRunning() && !playlistLoader.isPending()))) {
            playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
        }
        // The expander is cancelled only while it is still running or pending.
        if (!(playlistExpander == null || (!playlistExpander.isRunning() && !playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each branch sets its
     * in-progress status first, so readStatus callers see it before the work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME);
                // A missing extra means one day (86400000 ms); createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so even a finished load is
                    // not broadcast and does not replace currentPlaylist once cancel was
                    // requested.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new list.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is current. With none, it ends in ERROR_EXPANDING and
                // an error broadcast that has only the status.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.playlistId;
                    // The four extras are string-array resource ids whose arrays supply the
                    // entries' files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns off save-after even if the extra asks for it. A null
                    // filename does not, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen before building stops here, and currentPlaylist stays as it
                    // was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, author, cover image and category.
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.coverImage = playlistToExpand.coverImage;
                                playlistExpander.category = playlistToExpand.category;
                                expandedPlaylist = playlistExpander.withEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrives during expansion drops the
                    // result and leaves currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes expandedPlaylist, not the playlist from before expanding.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list becomes current before the broadcast goes out, and
                            // any save below writes this expanded list.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (saveAfter) {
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
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current under the filename extra; a null playlist or
                // a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before super queues the intent, so a CANCEL reaches
     * a loader or expander that onHandleIntent is still running. The cancel intent is still
     * queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Carries the current status name, which each caller sets just before, plus the filename and
     * the playlist id when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Updates the field and the stored copy together, so broadcast status names match what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the preferences are written, so readStatus callers see the
                // new status before the work it describes goes on.
                editor.commit();
            }
        }
    }
}
