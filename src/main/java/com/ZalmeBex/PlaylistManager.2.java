/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from string-array resources
 * around the loaded one, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static queries can
 * read it from other components. Outcomes go out as local broadcasts. CANCEL takes effect in
 * onStartCommand, which runs on the main thread before queued intents reach onHandleIntent.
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
	/**
	 * Process-wide current playlist, set after a successful load or expansion and read by EXPAND
	 * and SAVE, so it outlives any one service instance.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager
		broadcastManager = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as never expiring,
	 * unlike the 86400000 ms (24 hour) default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, PlaylistManager.class);
		
		//Add extras to the intent
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh; on a stale file, failure, missing
	 * file or cancellation it returns null and the status set here tells onHandleIntent why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				// Load the playlist
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAgeMillisecs 86400000 and a timestamp 1000 ms before now gives
					// age 1000, so the playlist is fresh; a timestamp in the future gives a
					// negative age and counts as stale.
					long age = now - loader.timestamp;
					
					// If the playlist hasn't expired yet or if playlists
					// never expire (if maxAgeMillisecs <= 0)
					if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs)) {
						// If the playlist has not expired...

						// Get the playlist
						pl = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told here, before onHandleIntent stores the
						// playlist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// A cancelled loader that did not fail sets no status here, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

	/**
	 * Reads the status persisted by saveStatus, so any context can ask without binding to the
	 * service; with no stored value it answers UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper parentService) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			parentService.getSharedPreferences(prefsFilename,
					                           ContextWrapper.MODE_PRIVATE);
		
		if (preferences != null) {
			// Stored values are always written with status.name(), so valueOf gets a real enum
			// name.
			if (preferences.contains(keyStatus))
				status =
					PlaylistStatus.valueOf(preferences.getString(keyStatus,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
		return;
	}
	
	/**
	 * These helpers only compare the persisted status, so they reflect the last step recorded, not
	 * whether the worker thread is still alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parentService) {
		boolean loading = false;
		PlaylistStatus status = getStatus(parentService);
		
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
			loading = true;
		
		return loading;
	}
	
	static boolean isExpanding(ContextWrapper parentService) {
		boolean loading = false;
		PlaylistStatus status = getStatus(parentService);
		
		if (status == PlaylistStatus.EXPANDING)
			loading = true;
		
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parentService) {
		boolean loading = false;
		PlaylistStatus status = getStatus(parentService);
		
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
			loading = true;
		
		return loading;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	/**
	 * Actions and broadcasts are built on actionPrefix, while extras use the shorter extraPrefix.
	 */
	private static final String actionPrefix =
		"com.ZalmeBex.Audioplayer_1579177723_445784de7f_19d9dae96a.PlaylistManager.";
	private static final String extraPrefix = "com.ZalmeBex.PlaylistManager.";
	
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	
	private static final String broadcastPrefix = actionPrefix + "broadcast.";
	public static final String broadcastPlaylistLoaded =
		broadcastPrefix + "PLAYLIST_LOADED";
	public static final String broadcastPlaylistNotLoaded =
		broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String broadcastPlaylistSaved =
		broadcastPrefix + "PLAYLIST_SAVED";
	public static final String broadcastPlaylistExpanded =
		broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String broadcastError =
		broadcastPrefix + "ERROR";
	
	public static final String extraFilename = extraPrefix + "extra.FILENAME";
	public static final String extraPlaylistID =
		extraPrefix + "extra.PLAYLIST_ID";
	public static final String extraFilesResID =
		extraPrefix + "extra.FILES_RES_ID";
	public static final String extraTitlesResID =
		extraPrefix + "extra.TITLES_RES_ID";
	public static final String extraDescriptionsResID =
		extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypes =
		extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String extraSaveAfterExpanding =
		extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String extraMaxAgeMillisecs =
		extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String extraStatus =
		extraPrefix + "extra.STATUS";
	
	private static final String prefsFilename =
		"com.ZalmeBex.Audioplayer_1579177723_445784de7f_19d9dae96a.PlaylistManager";
	private static final String keyStatus = "STATUS";

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public PlaylistManager() {
		super("Audioplayer_1579177723_445784de7f_19d9dae96a_PlaylistManager");
	}
	
	/**
	 * Every status change goes through here so the field and the preferences stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(keyStatus, status);
		return;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(prefsFilename, ContextWrapper.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows it.
				editor.commit();
			}
		}
		
		return;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(broadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		//Add extras to the intent
		intent.putExtra(extraFilename, filename);
		
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
		
		return;
	}

	/**
	 * The current status is attached so receivers can tell which failure or cancellation caused
	 * the error; filename and playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		//Add extras to the intent
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
			intent.putExtra(extraFilename, filename);
		if (playlistID != null)
			intent.putExtra(extraPlaylistID, playlistID);
		
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);

		return;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any writing
	 * starts.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the write matters: onDestroy skips cancelling the loader while the
		// status is SAVING, so a save in progress is not cut short.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(pl);
		
		if (loader != null) {
			try {
				// Save the playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}

	/**
	 * Stops running work when the service goes away; a loader is left alone during SAVING.
	 */
	@Override
	public void onDestroy
		()
	{
		// Cancel any running threads.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
		
		return;
	}

	/**
	 * Handles one intent at a time; statuses and broadcasts for each action follow the order set
	 * here.
	 */
	@Override
	protected void onHandleIntent
		(Intent intent)
	{
		if (intent != null) {
			Playlist pl = null;
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				// Start loading a playlist.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the playlist's name
				String filename = intent.getStringExtra(extraFilename);
				
				// Get the max age
				final long maxAgeMillisecs =
					intent.getLongExtra(extraMaxAgeMillisecs,
							            86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without touching the loader.
				if (filename != null && !"".equals(filename))
					// Load the playlist.
					pl = loadPlaylist(filename, maxAgeMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The cancelled flag, or a cancelled loader or expander still held in the fields,
				// turns the outcome into CANCELLED_LOADING even if a playlist was read.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null &&
					(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
				} else if (pl != null) {
					if (pl != null) {
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(broadcastPlaylistLoaded);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//Set this playlist as loaded
						setLoadedPlaylist(pl);

						//Add extras to the intent
						loadedIntent.putExtra(extraFilename, filename);
						// The playlist ID is sent so receivers can match it against the playlist
						// now held in the static field.
						loadedIntent.putExtra(extraPlaylistID, pl.id);
						
						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// A null result that was not cancelled, such as a stale or missing file, is
					// reported with the status set by loadPlaylist, for example STALE or
					// NOT_FOUND.
					Intent notLoadedIntent = new Intent();

					notLoadedIntent.setAction(broadcastPlaylistNotLoaded);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					//Add extras to the intent
					notLoadedIntent.putExtra(extraStatus, status.name());
					notLoadedIntent.putExtra(extraFilename, filename);
					
					// Broadcasts the Intent to receivers in this app.
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (actionExpand.equals(action)) {
				// Start expanding a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the currently-loaded playlist.
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				// Expansion needs a loaded playlist, because its ID, name and flags seed the
				// expander.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get the playlist ID.
				String playlistID = loadedPlaylist.id;
				
				// Get the resource ID for the files
				final int filesResID = 
					intent.getIntExtra(extraFilesResID, 0);
				
				// Get the resource ID for the titles
				final int titlesResID = 
					intent.getIntExtra(extraTitlesResID, 0);
				
				// Get the resource ID for the descriptions
				final int descriptionsResID = 
					intent.getIntExtra(extraDescriptionsResID, 0);
				
				// Get the resource ID for the track types
				final int trackTypesResID = 
					intent.getIntExtra(extraTrackTypes, 0);
				
				// Get the filename of the expanded playlist
				final String filename =
					intent.getStringExtra(extraFilename);
				
				// Get the "save" status of the expanded playlist
				final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(extraSaveAfterExpanding, false);
				
				// A cancel received before expansion starts ends the job here; save was computed
				// above as false for an empty filename, but a null filename with the save extra
				// set still reaches savePlaylist and fails there with ERROR_SAVING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					// Expand the playlist.
					Resources res = getResources();
					
					if (res != null) {
						// Get a builder
						expander =
							new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						
						// The caller must supply all four array resource IDs, since each extra
						// defaults to 0. Type, rebuildable, seekable and file prefix are copied
						// from the loaded playlist so the expanded one keeps them.
						if (expander != null) {
						// Build the expanded playlist
							String[] files =
									res.getStringArray(filesResID);
							String[] titles =
									res.getStringArray(titlesResID);
							String[] descriptions =
									res.getStringArray(descriptionsResID);
							String[] trackTypes =
									res.getStringArray(trackTypesResID);
							
							// Propagate the old playlist type.
							expander.type = loadedPlaylist.type;
							
							// Propagate the old rebuildable flag.
							expander.rebuildable = loadedPlaylist.rebuildable;

							// Propagate the old seekable flag.
							expander.seekable = loadedPlaylist.seekable;

							// Propagate the old file prefix.
							expander.filePrefix = loadedPlaylist.filePrefix;

							// Assemble the new playlist.
							pl = expander.addTracks(files, titles,
									        descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked first so a build interrupted by expander.cancel() is
				// reported as cancelled rather than as an error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (pl != null) {
					// EXPANDED is recorded, the audio service told, and the new playlist made
					// current before the broadcast, so receivers see the expanded playlist through
					// getLoadedPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Tell the audio service that
					// the playlist has been expanded.
					AudioService.onPlaylistExpanded(pl);
					
					if (pl != null) {
						Intent expandedIntent = new Intent();

						expandedIntent.setAction(broadcastPlaylistExpanded);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//Set this playlist as loaded
						setLoadedPlaylist(pl);

						//Add extras to the intent
						expandedIntent.putExtra(extraPlaylistID, pl.id);
						
						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save the playlist if necessary.
					if (save) {
						// Saving here moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING.
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (actionSave.equals(action)) {
				// Start saving a playlist.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the playlist.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(extraFilename));
			} else if (actionCancel.equals(action)) {
			}
		}
		
		return;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
	 * while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand
		(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (actionCancel.equals(action)) {
				// Cancel any current playlist loading.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}
		
		// The superclass queues the intent, CANCEL included, for onHandleIntent, where the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
