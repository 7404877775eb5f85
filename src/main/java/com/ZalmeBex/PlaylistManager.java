/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each status change is also written to shared
 * preferences, where the static readStatus and is* helpers read it back. A load reads a file,
 * checks its age and makes the result the process-wide current playlist. An expand builds a new
 * playlist from that current one plus string-array resources, makes it current and may then save
 * it; a save writes the current playlist. Cancel requests act in onStartCommand on the main thread
 * and flag the loader or expander in use.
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

public class PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ZalmeBex.Audioplayer_1579177721_8a66fb25e5_3903355d00.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ZalmeBex.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS_PREFS = "com.ZalmeBex.Audioplayer_1579177721_8a66fb25e5_3903355d00.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Static, so it outlives a service instance: a successful load or expand replaces it, expand
	 * starts from it, save writes it, and setCurrentPlaylist lets other code set it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so the main-thread cancel and onDestroy paths see the object the worker thread last
	 * created; savePlaylist reuses this field for its own loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by this
	 * instance ends as cancelled until the instance is destroyed.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("Audioplayer_1579177721_8a66fb25e5_3903355d00_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets max age to 0, which turns the age check off, so the file loads however old it is;
	 * without the extra, onHandleIntent uses a one-day default.
	 */
	static Intent createLoadIntent(Context pContext, String pFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, pContext, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails or the file is older than pMaxAgeMillis; in
	 * those cases status says which (STALE, NOT_FOUND, ERROR_LOADING), except the cancel flag,
	 * which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String pFileName, long pMaxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the load
				// began.
				long now = System.currentTimeMillis();
				loader.loadPlaylist(this, pFileName);
				if (!loader.playlistLoadCancelled()) {
					if (!loader.playlistLoadFailed()) {
						long age = now - loader.lastModified;
						// Example: with a max age of 86400000 and a file changed two hours
						// earlier, age is 7200000 and the playlist is accepted. A lastModified in
						// the future gives a negative age, which counts as STALE unless the check
						// is off.
						if (pMaxAgeMillis <= 0L || age >= 0L && age <= pMaxAgeMillis) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The audio service gets the playlist here, but onHandleIntent makes
							// it current only if it then sees no cancel.
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
			String playlistStatus = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(playlistStatus);
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand isLoading,
	 * isExpanding and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper pContext) {
		boolean result = false;
		PlaylistStatus status = readStatus(pContext);
		switch (status) {
			case LOADING:
			case EXPANDING:
				result = true;
				break;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper pContext) {
		boolean result = false;
		PlaylistStatus status = readStatus(pContext);
		switch (status) {
			case EXPANDING:
				result = true;
				break;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper pContext) {
		boolean result = false;
		PlaylistStatus status = readStatus(pContext);
		switch (status) {
			case SAVING:
			case EXPANDING:
				result = true;
				break;
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
	 * creating a loader. Otherwise the playlist is written through a new loader, and the outcome
	 * is broadcast as saved or as an error.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFileName) {
		if (pPlaylist != null && pFileName != null && !"".equals(pFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means onStartCommand and onDestroy now see this save
			// loader; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(pPlaylist);
			if (loader != null) {
				try {
					loader.savePlaylist(this, pFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(pFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName, null);
		}
	}

	/**
	 * Keeps the in-memory status and the stored copy in step. broadcastError and the not-loaded
	 * broadcast read the in-memory value, so every failure path calls this before broadcasting.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		saveStatus(STATUS_PREF_NAME, pStatus);
	}

	private void saveStatus(String pKey, PlaylistStatus pStatus) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pKey, pStatus.name());
				// commit writes to storage before returning, which is done here on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes in EXTRA_STATUS as the kind of failure; file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String pFileName, String pPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFileName != null)
			intent.putExtra(EXTRA_FILENAME, pFileName);
		if (pPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String pFileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched; otherwise a loader still loading or
		// calculating its checksum is marked CANCELLED. An expander still expanding or saving is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.playlistLoading() || loader.checksumCalculating())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.playlistExpanding() || expander.playlistBeingSaved())) {
			expander.cancelExpanding();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for one queued intent at a time, so load,
	 * expand and save requests never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			String action = pIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel signal wins over any result, even a fresh playlist: the service
					// flag, the loader's cancelled state or an expander left cancelled by an
					// earlier expand. The playlist is then not made current, though loadPlaylist
					// has already passed it to the audio service.
					if (!cancelled && (loader == null || !loader.playlistLoadCancelled())
							&& (expander == null || !expander.playlistExpandCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent = new Intent();
								intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, fileName);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						} else {
							// Reached with a null playlist and no cancel, so status holds STALE,
							// NOT_FOUND or ERROR_LOADING from loadPlaylist, and that status is
							// sent in the broadcast.
							Intent intent = new Intent();
							intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name fails at once, without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand needs a current playlist from an earlier load or from setCurrentPlaylist.
				// Without one it fails with ERROR_EXPANDING and an error broadcast carrying
				// neither file name nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The four extras name string-array resources for track files, titles,
					// descriptions and types; the arrays are passed together to loadTracks.
					int trackFilesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = pIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveToFileAfterExpanding = false;
					// A null file name passes this test, so the boolean extra alone decides
					// whether to save; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						saveToFileAfterExpanding = pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] playlistTrackFilePaths = resources.getStringArray(trackFilesResId);
								String[] trackTitles = resources.getStringArray(trackTitlesResId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The current playlist's author, narrator, description and cover
								// image are set on the expander before loadTracks and expand run.
								expander.author = currentPlaylist.author;
								expander.narrator = currentPlaylist.narrator;
								expander.description = currentPlaylist.description;
								expander.coverImage = currentPlaylist.coverImage;
								expandedPlaylist = expander.loadTracks(playlistTrackFilePaths, trackTitles, trackDescriptions, trackTypes)
										.expand();
							}
						}
					}
					// A cancel that arrived during expanding takes priority over any result and
					// leaves the current playlist unchanged.
					if (expander != null && expander.playlistExpandCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist; the static field is replaced just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							PlaylistManager.currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Runs after the expanded broadcast, so the playlist saved here is the
						// expanded one and by then also the current one.
						if (saveToFileAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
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
				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String playlistFileName = pIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel reaches
	 * a load or expand already running on the worker thread. The cancel intent is still queued and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		if (pIntent != null) {
			String action = pIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancelExpanding();
				}
				// Stopping the service runs onDestroy, and IntentService then drops the requests
				// still queued behind the running one.
				stopSelf();
			}
		}
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}
}
