/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Every step goes through setStatus, which updates both the volatile status field and a
 * shared-preferences entry, so the static is* and getStatus helpers can read progress from any
 * context. The static currentPlaylist links the requests. A successful load or expand sets it
 * through the broadcast helpers, and EXPAND and SAVE then read it. CANCEL is handled early in
 * onStartCommand on the main thread, which flags the active loader or expander while the worker is
 * still busy.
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

/**
 *
 * Manages loading/saving of Playlists.
 *
 */
public class Audioplayer_1579177725_784766ea24_aa6756ab97_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker writes it
     * while onDestroy and the broadcast helpers read it, and the ERROR and NOT_LOADED broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same service instance also reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or expander currently at work, so the main thread can flag it for
     * cancellation. savePlaylist also replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance. It is written by setCurrentPlaylist,
	 * broadcastLoaded and broadcastExpanded, and read by EXPAND as the source and by SAVE as the
	 * playlist to write.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1579177725_784766ea24_aa6756ab97_PlaylistManager() {
        super("Audioplayer_1579177725_784766ea24_aa6756ab97_PlaylistManager");
	}

	/**
	 * Actions are built as this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", and broadcasts as this prefix plus "broadcast." and a name.
	 */
	public static String getActionPrefix() {
		return "com.ZalmeBex.Audioplayer_1579177725_784766ea24_aa6756ab97.PlaylistManager.";
	}

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists yet. The stored string always comes from putStatus
     * via name(), so valueOf can map it back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.ZalmeBex.Audioplayer_1579177725_784766ea24_aa6756ab97.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress is left to finish. An
        // active or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isActive() || loader.isPending()) {
                loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isActive() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86400000 ms, or 24 hours. A value of 0, as
            // createLoadIntent passes, turns off the staleness check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }
            // Checked after loading finishes, so a cancel that arrives during the load overrides
            // any loaded playlist and ends with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                // The playlist was not produced, so the broadcast carries whatever status
                // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion starts from the static current playlist, so a LOAD, EXPAND or
            // setCurrentPlaylist must have supplied one first.
            Playlist fromPlaylist = currentPlaylist;
            if (fromPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String fromPlaylistId = fromPlaylist.id;
            // All four array resource ids must be supplied, because each one is read with
            // getStringArray below and the default is 0.
            int filesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descRes = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
            // Saving needs both the flag and a non-empty name. A null name still passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylist.id);
                return;
            } else {
                final Resources r = this.getResources();
                if (null!=r) {
                    // The expander carries over the source playlist's id, title and metadata, and
                    // takes its tracks from the four parallel resource arrays.
                    expander = new Playlist.PlaylistExpander(
                            fromPlaylist.id,
                            fromPlaylist.title);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descRes);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.description = fromPlaylist.description;
                        expander.narrator = fromPlaylist.narrator;
                        expander.author = fromPlaylist.author;
                        expander.coverImage = fromPlaylist.coverImage;
                        playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while build() was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, fromPlaylistId);
                return;
            }
            if (playlist != null) {
                // The status is set before AudioService is notified and the broadcast is sent, so
                // receivers that call getStatus see EXPANDED. broadcastExpanded also makes this
                // playlist the current one.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the service of the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist, fromPlaylistId);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, fromPlaylistId);
                return;
            }
            // A save here moves the status on to SAVING, then to SAVED or ERROR_SAVING, and sends
            // the matching broadcast.
            if (saveAfterExpanding) {
                savePlaylist(playlist, fileName);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
            // Saves whatever the static current playlist holds. If it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Ignore CANCEL actions. The cancelled flag will have been set before this.
        }
    }

    /**
     * Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, and returns a playlist only when the data is
     * fresh. The age is now minus loader.timestamp, with now taken before loading. For example,
     * with a maximum of 86400000 and data 90000000 ms old, the result is STALE and null; a
     * timestamp in the future, giving a negative age, is also STALE. A maximum of 0 or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String fromFile, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fromFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dataAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (dataAge < 0L || dataAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the service of the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field. Because status is SAVING
     * while it runs, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (null==loader) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes the preference synchronously, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.ZalmeBex.Audioplayer_1579177725_784766ea24_aa6756ab97.PlaylistManager",
                0);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Makes the playlist current before sending, so a receiver reacting to LOADED finds it through
     * getCurrentPlaylist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }                 Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends only the new playlist id. The source id and the file name are not included.
     */
    private void broadcastExpanded(Playlist playlist, String fromPlaylistId) {
        if (playlist == null) {
            return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name. The file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Sets the maximum age to 0, so a load started with this intent accepts saved data of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                "com.ZalmeBex.Audioplayer_1579177725_784766ea24_aa6756ab97.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1579177725_784766ea24_aa6756ab97_PlaylistManager.class);
        result.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

}
