/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A playlist that loads or expands successfully is
 * kept in a static field that callers read through getLoadedPlaylist, and AudioService is told of
 * each load and expansion. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static is… methods can check progress from any ContextWrapper without
 * holding a service instance. A CANCEL intent is handled on the main thread in onStartCommand,
 * where it flags the running loader or expander so the worker reports a cancelled status. An
 * EXPAND request can also save its result in the same request.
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

/**
 * A background service for managing playlists.
 *
 */
public class Audioplayer_1579177723_82dd496102_383881a1d0_PlaylistManager extends IntentService {

	// Loaded playlist, shared across instances of this service.
	private static Playlist loadedPlaylist = null;

	/**
	 * Set in onCreate; every result goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while the main thread reads
	 * it in onDestroy; its name is sent as EXTRA_STATUS in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Holds the current expander so a CANCEL or onDestroy can call cancel() on it while expand is
	 * running.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only a CANCEL sets this, and nothing here clears it, so any LOAD or EXPAND still queued for
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	private static final String ROOT_PACKAGE = "com.ZalmeBex.Audioplayer_1579177723_82dd496102_383881a1d0";

	// Actions
	private static final String ACTION_CANCEL
		= ROOT_PACKAGE + ".PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND
		= ROOT_PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD
		= ROOT_PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE
		= ROOT_PACKAGE + ".PlaylistManager.action.SAVE";

	// Extras
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME
		= "com.ZalmeBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
		= "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID
		= "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS
		= "com.ZalmeBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID
		= "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcasts
	private static final String BROADCAST_ERROR
		= ROOT_PACKAGE + ".PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= ROOT_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED
		= ROOT_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ROOT_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= ROOT_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final long DEFAULT_MAX_AGE = 86400000; // 24 hours in millisecs

	private static final String PREFS_NAME = ROOT_PACKAGE + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


// STATIC METHODS

	/**
	 * Creates an Intent for beginning loading a playlist.
	 * Calling {@link android.content.Context#startService(Intent)}
	 * with the returned Intent starts loading the playlist.
	 * @param context A Context from which to start this service
	 * @param filename	The filename of the file defining the playlist
	 * @return An Intent for starting a load operation
	 */
	static Intent createLoadIntent(final Context context,
									   final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579177723_82dd496102_383881a1d0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the file loads whatever its
		// age; DEFAULT_MAX_AGE applies only to LOAD intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the prefix string formed from the preferences file name.
	 *
	 * @return The prefix string
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Gets a reference to the current loaded playlist.
	 * @return The current loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		// The field is static, so every instance shares it; it changes when a load or expansion
		// succeeds or through setLoadedPlaylist.
		return loadedPlaylist;
	}

	/**
	 * Sets the value returned by {@link #getLoadedPlaylist()}.
	 *
	 * @param playlist The loaded playlist value to set
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Gets the playlist status recorded in the PlaylistManager preferences file.
	 *
	 * @param context Context containing SharedPreferences values
	 * @return The stored PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is the fallback when the key was never written, so the is… checks return false
		// before any request has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Determines whether the PlaylistManager is expanding a playlist.
	 *
	 * @param context Context to check for managing playlists
	 * @return true if expanding, or false if not,
	 * or the status is unknown
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the PlaylistManager is in the process of loading a playlist
	 * or expanding a playlist.
	 *
	 * @param context Context to check for managing playlists
	 * @return true if loading or expanding, or false if not,
	 * or the status is unknown
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the PlaylistManager is in the process of saving a playlist
	 * or expanding a playlist.
	 *
	 * @param context Context to check for managing playlists
	 * @return true if saving or expanding, or false if not,
	 * or the status is unknown
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}


// NON-STATIC METHODS

	public Audioplayer_1579177723_82dd496102_383881a1d0_PlaylistManager() {
		super("Audioplayer_1579177723_82dd496102_383881a1d0_PlaylistManager");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while onHandleIntent is still busy on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel whatever previous action started this service
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call queues every intent, CANCEL included; a queued CANCEL matches no branch
		// in onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent, because every branch reports its result through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding returns true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// has no filename extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(
						filename, maxAge);
					// A cancelled open also leaves the playlist null, so cancellation is tested
					// first to report CANCELLED_LOADING instead of not-loaded.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Reached for stale, missing or failed files; the status set in
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, goes out in
						// EXTRA_STATUS so receivers can tell these cases apart.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept by an earlier LOAD; when none is kept, it
				// fails with ERROR_EXPANDING and sends neither a filename nor an id.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					final Resources resources;
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived earlier ends the request here, before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist == null || (resources = getResources()) == null) {
						expandedPlaylist = null;
					} else {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander == null) {
							expandedPlaylist = null;
						} else {
							// The four arrays are read from the app resources and passed to expand
							// in this order.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(
									descriptionsResId);
							final String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							// The expander takes the loaded playlist's cache dir and download area
							// settings.
							expander.cacheDir = playlist.remoteCacheDir;
							expander.downloadLatitude = playlist.downloadLatitude;
							expander.downloadLongitude = playlist.downloadLongitude;
							expander.downloadRadiusMiles = playlist.downloadRadiusMiles;
							// expand(...).getResult() blocks this worker thread; meanwhile
							// onStartCommand or onDestroy may call expander.cancel() from the main
							// thread.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.getResult();
						}
					}
					// Tested before the null result so that a cancelled expansion reports
					// CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// The status is stored, then AudioService is told, then the broadcast
						// replaces loadedPlaylist with the expanded one. Saving comes last, so a
						// failed save leaves the expanded playlist in place.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is loaded now; with none loaded or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish. The expander is
		// cancelled in any status if it is still running or pending.
		if (status != PlaylistStatus.SAVING) {// don't cancel save
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


// PRIVATE METHODS

	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is the only extra that tells which operation failed or was
		// cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is replaced before sending, so receivers that call getLoadedPlaylist
			// see the expanded playlist.
			loadedPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistLoaded(final String filename,
										 final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is replaced before the broadcast, so receivers that call
			// getLoadedPlaylist already get the new playlist.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(final String filename,
							   final long maxAge) {
		Playlist playlist = null;
		// Stored in the field so a CANCEL or onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				boolean lastModifiedRecent = true;
				final long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long lastModifiedDate = loader.lastModified;
					// age is the start time minus the file's last-modified time, in millisecs.
					// With maxAge 86400000, a file modified 25 hours earlier gives age 90000000,
					// which is greater than maxAge, so the status becomes STALE and null is
					// returned. A last-modified time in the future gives a negative age and also
					// counts as stale.
					final long age = (startTime - lastModifiedDate);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						lastModifiedRecent = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (lastModifiedRecent) {
						playlist = loader.load(this);
						// FRESH is set only after load returns, and AudioService learns of the
						// playlist before onHandleIntent broadcasts it.
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path at
		// the end.
		final boolean playlistGood = (playlist != null && filename != null
								 && !"".equals(filename));
		if (playlistGood) {
			setStatus(PlaylistStatus.SAVING);
			// The field holds the saving loader, and the status is SAVING, so onDestroy leaves
			// this loader uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared error path below, which is also reached after an
				// IOException.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;
		// Each status change goes both to the field used in broadcasts and to preferences for the
		// static readers.
		saveStatus(PREF_STATUS, status);
	}
}
