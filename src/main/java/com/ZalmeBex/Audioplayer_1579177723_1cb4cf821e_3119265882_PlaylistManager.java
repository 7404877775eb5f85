/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action choosing the work. Progress is kept in the status field and also
 * written to private SharedPreferences, so the static readStatus helpers can query it from any
 * ContextWrapper without a service instance. The loaded or expanded playlist is held in the static
 * currentPlaylist, which SAVE and EXPAND read, so a LOAD must succeed before either can do
 * anything useful. Results go out as local broadcasts that carry the filename, playlist id or
 * status name. A CANCEL intent is acted on in onStartCommand on the main thread, before super
 * queues it.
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

public class Audioplayer_1579177723_1cb4cf821e_3119265882_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names used below begin with this prefix, but the extra keys
     * (com.ZalmeBex.PlaylistManager.extra.*) do not.
     */
    public static String getPrefix() {
        return "com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.";
    }

    /**
     * Static, so it outlives a destroyed service instance within the process; LOAD and EXPAND
     * replace it only when they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader, created by either loadPlaylist or savePlaylist, so onStartCommand
     * and onDestroy can reach whichever one is in use.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1579177723_1cb4cf821e_3119265882_PlaylistManager() {
        super("Audioplayer_1579177723_1cb4cf821e_3119265882_PlaylistManager");
    }

    /**
     * Updates the field first and the stored copy second, so the in-memory value and the
     * readStatus value agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step starts; the
     * preferences file name must match the one in readStatus.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(
                        "com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEdit = sharedPrefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or no status has been stored yet; otherwise
     * it maps the stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences(
                        "com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the name of the current status field, so callers set the status before calling this;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so this LOAD accepts a file of
     * any age, unlike the 24-hour default used when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.LOAD",
            null, context,
            Audioplayer_1579177723_1cb4cf821e_3119265882_PlaylistManager.class);
        intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready because onCreate runs before
        // any intent reaches the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {

        // An active loader is left to finish while saving, so a destroy does not cancel a save;
        // otherwise a waiting or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isWaiting()  ||  playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isWaiting()  ||  expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Any failure path (null playlist, null or empty filename, or an IOException from save) ends
     * in ERROR_SAVING and an error broadcast. Success ends in SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when loading finishes without cancel or failure and the file is
     * young enough. It then reports FRESH and passes the playlist to AudioService before the
     * caller stores it in currentPlaylist. A cancelled load returns null without changing the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxDbAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()  &&  !playlistFile.isFailed()) {
                    // For example, with maxDbAgeMillisecs 86400000 and a timestamp 90000000 ms
                    // ago, dbAge is 90000000, which exceeds the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative dbAge and
                    // is also STALE.
                    long dbAge = now - playlistFile.timestamp;
                    if (maxDbAgeMillisecs > 0  &&
                            (dbAge < 0  ||  dbAge > maxDbAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
                long maxDbAgeMillisecs = intent.getLongExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null  &&  !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxDbAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is dropped. Any one of the three flags leads to CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = null;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // or stale load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = null;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, which lets receivers tell why nothing was loaded.
                        broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading altogether and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so the static field can be replaced later without
                // changing the source of this expansion.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // Each resource id defaults to 0 when its extra is missing, and it is passed
                    // as is to getStringArray.
                    int filesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag extra and a filename that is not
                    // empty.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                            intent.getBooleanExtra("com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;
                    // A CANCEL received earlier stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // CANCEL arriving during this work can reach it through
                            // onStartCommand.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new playlist keeps the original's id, title, description,
                                // artwork, author and language; only the tracks come from the
                                // resource arrays.
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.author = original.author;
                                expander.language = original.language;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built result, and currentPlaylist
                    // then stays as the original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sets its own status, so after a save the stored status is
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is no id to report, so both extras are left
                    // out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME"));
            } else if ("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ZalmeBex.Audioplayer_1579177723_1cb4cf821e_3119265882.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may still be busy, so it flags the
                // running loader and expander directly instead of waiting in the queue.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
