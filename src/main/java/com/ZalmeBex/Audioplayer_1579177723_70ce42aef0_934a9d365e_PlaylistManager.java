/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intent actions that share a common prefix, and reports each outcome through local broadcasts. A
 * load reads a file through the playlist loader and checks its age. On success it stores the
 * result as the process-wide current playlist, and expand and save then work on that playlist, so
 * a load must come first. Every step records a PlaylistStatus in a field and in private shared
 * preferences, which lets static helpers report progress without a service instance. A cancel
 * request takes effect when it arrives, ahead of queued work, by flagging the active loader and
 * expander.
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

public class Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager
    extends IntentService
{
    
    /**
     * Shared prefix for action names; the action and broadcast strings below are built from it,
     * and getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.ZalmeBex.Audioplayer_1579177723_70ce42aef0_934a9d365e.PlaylistManager.";
    private static final String sharedPreferencesName = "com.ZalmeBex.Audioplayer_1579177723_70ce42aef0_934a9d365e.PlaylistManager";
    
    private static final String ACTION_LOAD = (new StringBuilder()).append(ACTION_PREFIX).append("action.LOAD").toString();
    private static final String ACTION_EXPAND = (new StringBuilder()).append(ACTION_PREFIX).append("action.EXPAND").toString();
    private static final String ACTION_SAVE = (new StringBuilder()).append(ACTION_PREFIX).append("action.SAVE").toString();
    private static final String ACTION_CANCEL = (new StringBuilder()).append(ACTION_PREFIX).append("action.CANCEL").toString();
    
    private static final String BROADCAST_BASE = (new StringBuilder()).append(ACTION_PREFIX).append("broadcast").toString();
    private static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder()).append(BROADCAST_BASE).append(".PLAYLIST_LOADED").toString();
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder()).append(BROADCAST_BASE).append(".PLAYLIST_NOT_LOADED").toString();
    private static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder()).append(BROADCAST_BASE).append(".PLAYLIST_EXPANDED").toString();
    private static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder()).append(BROADCAST_BASE).append(".PLAYLIST_SAVED").toString();
    private static final String BROADCAST_ERROR = (new StringBuilder()).append(BROADCAST_BASE).append(".ERROR").toString();
    
    /**
     * Extra keys use a shorter base than actions and broadcasts, so they do not begin with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_BASE = "com.ZalmeBex.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = (new StringBuilder()).append(EXTRA_BASE).append(".FILENAME").toString();
    private static final String EXTRA_TITLES_RES_ID = (new StringBuilder()).append(EXTRA_BASE).append(".TITLES_RES_ID").toString();
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder()).append(EXTRA_BASE).append(".DESCRIPTIONS_RES_ID").toString();
    private static final String EXTRA_FILES_RES_ID = (new StringBuilder()).append(EXTRA_BASE).append(".FILES_RES_ID").toString();
    private static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder()).append(EXTRA_BASE).append(".TRACK_TYPES_RES_ID").toString();
    private static final String EXTRA_PLAYLIST_ID = (new StringBuilder()).append(EXTRA_BASE).append(".PLAYLIST_ID").toString();
    private static final String EXTRA_STATUS = (new StringBuilder()).append(EXTRA_BASE).append(".STATUS").toString();
    private static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder()).append(EXTRA_BASE).append(".MAX_AGE_MILLISECS").toString();
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder()).append(EXTRA_BASE).append(".SAVE_AFTER_EXPANDING").toString();
    
    /**
     * Key under which setStatus stores the status constant's name in the private preferences file.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any one service instance; a load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so a cancel or onDestroy can flag it; it is not
     * cleared when the work ends.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status;
    
    public Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager() {
        super("Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a load request for the given file with a maximum age of 0, which loadPlaylist treats
     * as no age limit, so any readable file is accepted no matter when it was written.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the file and turns it into a Playlist only if reading finished without a cancel or
     * failure and the file is young enough; otherwise it returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before the file is read, so a slow read does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // When the loader was cancelled without failing, no status is set here and it
                // stays LOADING; the caller detects the cancel itself.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
                {
                    // Example: with the default limit of 86,400,000 ms and a file last modified 25
                    // hours earlier, age is 90,000,000, which is over the limit, so the status
                    // becomes STALE and null is returned.
                    final long age = now - playlistLoader.lastModified;
                    // A limit of 0 or below skips the check; a negative age, from a modification
                    // time later than now, fails it.
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
                    {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the new playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the persisted status from preferences, so any component with a Context can query it;
     * returns UNKNOWN if nothing has been stored. The stored string must match a PlaylistStatus
     * constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the named file through a loader that wraps it. Success sets SAVED and
     * broadcasts the filename. A null playlist, a null or empty filename, or an IOException ends
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as true so that any path which does not complete a write reports failure.
        boolean errored = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.write(this, filename);
                    errored = false;
                    setStatus(PlaylistStatus.SAVED);
                    // Status is set to SAVED before the broadcast, so receivers that query
                    // getStatus see the final state.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        if (errored)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the in-memory status and persists it; callers set status before broadcasting so the
     * broadcast carries the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatus(String prefName, PlaylistStatus newStatus)
    {
        final SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefName, newStatus.name());
                // commit writes synchronously, so when a following broadcast is handled, getStatus
                // in another component reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, which tells receivers which
     * operation failed; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These queries read preferences, not the field, so they work from any context and return the
     * last persisted value, including one left by an earlier process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers registered within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is running the loader is not flagged cancelled, so an in-progress write is
        // left to finish; the expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the IntentService worker thread, one queued intent at a time, so load, expand and
     * save never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 24 hours; intents from createLoadIntent
                // pass 0 to disable it.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: even a successfully loaded playlist is
                    // dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers can fetch it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                // Expansion needs a current playlist from an earlier load or expand; without one
                // it ends in ERROR_EXPANDING with an error broadcast carrying no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                boolean savePlaylist = false;
                if (playlist != null)
                {
                    String id = playlist.id;
                    // Each array resource id defaults to 0 when absent, so callers must supply all
                    // four for the lookups below.
                    final int filesResId = intent.getIntExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_FILENAME);
                    // A save after expansion is requested by a boolean extra; the filename extra
                    // then becomes the target passed to savePlaylist.
                    if (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        savePlaylist = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            // The expander starts from the current playlist's id and path and
                            // copies its name, description, source URL and version, then builds a
                            // new playlist from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.path);
                            if (playlistExpander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.name = playlist.name;
                                playlistExpander.description = playlist.description;
                                playlistExpander.sourceUrl = playlist.sourceUrl;
                                playlistExpander.version = playlist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during expansion discards the built result and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded copy, not the playlist as it was
                        // before expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later save or expand works on it.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(Audioplayer_1579177723_70ce42aef0_934a9d365e_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save's status changes and broadcasts follow the EXPANDED broadcast,
                        // so receivers see expansion complete before saving starts.
                        if (savePlaylist)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }  
        
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the base class queues it for the
     * worker, so a cancel reaches a running load or expand at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancel on any
                // loader or expander that is still running or pending.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still handed to the base class and queued for the
        // worker.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }
}
