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
 * An {@link IntentService} subclass that does Playlist management on a background
 * thread. Operations include loading, expanding and saving playlists.
 *
 */
public class Audioplayer_1579177721_c6a7efa501_a71e6a7880_PlaylistManager extends IntentService {

	
	/**
	 * Written from the worker thread and read from onDestroy() on the main thread, hence volatile;
	 * the shared preference holds the copy other classes see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load or save, so onStartCommand() and onDestroy() can only reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand() and never cleared, so every load or expand still
	 * queued on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so it survives the service being destroyed between intents; EXPAND and SAVE both work
	 * from whatever was loaded last.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1579177721_c6a7efa501_a71e6a7880_PlaylistManager() {
		super(Audioplayer_1579177721_c6a7efa501_a71e6a7880_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent that asks the service to load the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PlaylistActionLoad, null, context, Audioplayer_1579177721_c6a7efa501_a71e6a7880_PlaylistManager.class);
		intent.putExtra(PlaylistFilename, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(); an intent without this
		// extra gets ONE_DAY instead.
		intent.putExtra(PlaylistMaxAgeMillisecs, 0L);
		return intent;
	}
	
	/*
	 * loadPlaylist() is the method that loads the playlist and records its status.
	 * Note that this method uses PlaylistLoader to do the actual load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The time is taken before the read, so a slow read does not count toward the file's
			// age.
			try { long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read returns null and leaves the status at LOADING; a failed one
				// sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - loader.timestamp;
				// A negative age means the file's timestamp is ahead of the clock and is treated
				// as stale too. With ONE_DAY, an age of 86,400,001 ms is stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The status is set to FRESH only after the playlist has been built, so readers
				// never see FRESH without a playlist.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * setStatus() is the method that writes the status in a shared preference. Other classes read
	 * the status by calling readStatus(). 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with commit() rather than apply(), so readStatus() in another component sees
		// the new value as soon as this returns.
		writeStatusPref(PREF_KEY_STATUS, status);
	}
	// package visisble readStatus() method allows other classes to read the status from the same
	// shared preferences variable
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = context.getSharedPreferences(PlaylistSharedPref, Context.MODE_PRIVATE);
		if (pm != null && pm.contains(PREF_KEY_STATUS)) {
			String name = pm.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	/*
	 * Stores the status in the shared preferences under the given key.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pm = getSharedPreferences(PlaylistSharedPref, Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * savePlaylist() is the method that saves the current playlist to a data file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any load loader, so a later cancel flags this one;
			// onDestroy() leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		// Reached for a null playlist, a null or empty filename, or a failed write; filename may
		// be null in the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Use broadcast intents to communicate status to any activities, by using local broadcasts.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent action = new Intent();
		action.setAction(PlaylistBroadcastSaved);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		action.putExtra(PlaylistFilename, filename);
		broadcaster.sendBroadcast(action);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent action = new Intent();
		action.setAction(PlaylistBroadcastError);
		action.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers must call setStatus() before
		// broadcastError().
		action.putExtra(PlaylistStatusCode, status.name());
		if (filename != null) {
			action.putExtra(PlaylistFilename, filename);
		}
		if (playlistId != null) {
			action.putExtra(PlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(action);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Whether the stored status says that a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status says that a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status says that a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * Standard routine that Android invokes to allow an IntentService to initialize.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Create the local broadcaster for communicating service status
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/** 
	 * Called by the system to notify a Service that it is no longer used and is being removed. Perform any
	 * final clean up tasks here.
	 */
	@Override
	public void onDestroy() {
		// Try to stop any in-progress loading, unless a save is in progress,
		// and any in-progress expanding.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The flag is set directly rather than cancelled; the loader is expected to stop
				// reading once it sees the flag.
				loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Called on the worker thread for each intent sent with startService(Intent); the intent's action
	 * selects loading, expanding or saving a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistFilename);
				// A missing extra defaults to ONE_DAY, while createLoadIntent() sends 0, which
				// means no age limit.
				final long maxAge = intent.getLongExtra(PlaylistMaxAgeMillisecs, ONE_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);			
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns because a cancel can come in on the main thread
				// while loadPlaylist() is running.
				if (cancelled
					 || (loader != null && loader.isCancelled())
					 || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast a message back to any/all activities that will notify the user.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PlaylistBroadcastLoaded);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success; a failed load keeps the
						// previous playlist for EXPAND and SAVE.
						currentPlaylist = playlist;
						String playlistId = playlist.id;
						loadedIntent.putExtra(PlaylistFilename, filename);
						loadedIntent.putExtra(PlaylistId, playlistId);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// Broadcast a message back to any/all activities that will notify the user.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PlaylistBroadcastNotLoaded);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(PlaylistStatusCode, status.name());
					notLoadedIntent.putExtra(PlaylistFilename, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				
			} else if (PlaylistActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String fromPlaylistId = fromPlaylist.id; 
				Playlist toPlaylist = null;
				// A missing extra gives resource id 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(PlaylistIdsId, 0);
				int titlesResId = intent.getIntExtra(PlaylistTitlesId, 0);
				int descriptionsResId = intent.getIntExtra(PlaylistDescriptionsId, 0);
				int trackTypesResId = intent.getIntExtra(PlaylistTrackTypesId, 0);
				String filename = intent.getStringExtra(PlaylistFilename);
				// A null filename passes the empty check; savePlaylist() then reports
				// ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && 
					intent.getBooleanExtra(PlaylistSaveAfterExpand, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				} else if (fromPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.description = fromPlaylist.description;
							expander.created = fromPlaylist.created;
							expander.category = fromPlaylist.category;
							expander.updated = fromPlaylist.updated;
							toPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// The expander may be left over from an earlier expand if this pass did not create
				// a new one.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylistId);
					return;
				}
				if (toPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the expanded playlist, as the broadcast below is.
				AudioService.onPlaylistExpanded(toPlaylist);
				if (toPlaylist != null) {
					// Broadcast a message back to any/all activities that will notify the user.
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PlaylistBroadcastExpanded);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = toPlaylist;
					String toPlaylistId = toPlaylist.id;
					expandedIntent.putExtra(PlaylistId, toPlaylistId);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpand) {
					savePlaylist(toPlaylist, filename);
				}
				
			} else if (PlaylistActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(PlaylistFilename);
				savePlaylist(playlist, filename);
				
			} else if (PlaylistActionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistActionCancel.equals(action)) {
				// Act on a cancel request at once, before queued intents reach onHandleIntent().
				cancelled = true;
				if (loader != null) {
					loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still queued by super.onStartCommand(), and
				// onHandleIntent() ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static final String PREF_KEY_STATUS = "STATUS";
	static final String PlaylistSharedPref = "com.ZalmeBex.Audioplayer_1579177721_c6a7efa501_a71e6a7880.PlaylistManager";
	static final String PlaylistActionLoad = PlaylistSharedPref+".action.LOAD";
	static final String PlaylistActionExpand = PlaylistSharedPref+".action.EXPAND";
	static final String PlaylistActionSave = PlaylistSharedPref+".action.SAVE";
	static final String PlaylistActionCancel = PlaylistSharedPref+".action.CANCEL";
	static final String PlaylistFilename = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
	static final String PlaylistId = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
	static final String PlaylistStatusCode = "com.ZalmeBex.PlaylistManager.extra.STATUS";
	static final String PlaylistIdsId = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
	static final String PlaylistTitlesId = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
	static final String PlaylistDescriptionsId = "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PlaylistTrackTypesId = "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PlaylistSaveAfterExpand = "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PlaylistMaxAgeMillisecs = "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PlaylistBroadcastLoaded = PlaylistSharedPref+".broadcast.PLAYLIST_LOADED";
	static final String PlaylistBroadcastNotLoaded = PlaylistSharedPref+".broadcast.PLAYLIST_NOT_LOADED";
	static final String PlaylistBroadcastExpanded = PlaylistSharedPref+".broadcast.PLAYLIST_EXPANDED";
	static final String PlaylistBroadcastSaved = PlaylistSharedPref+".broadcast.PLAYLIST_SAVED";
	static final String PlaylistBroadcastError = PlaylistSharedPref+".broadcast.ERROR";
	/**
	 * 1000*60*60*24 = 86,400,000 ms.
	 */
	static final long ONE_DAY = 1000*60*60*24L;
	
	public static String getActionPrefix() {
		return PlaylistSharedPref + ".";
	}
	
}
