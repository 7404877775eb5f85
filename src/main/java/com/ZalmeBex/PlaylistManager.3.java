/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in a volatile status field that
 * setStatus also writes to shared preferences, so the static readStatus and is* helpers can query
 * it from any context. A successfully loaded or expanded playlist is held in the static
 * currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand on the main thread: it flags the running loader or expander
 * and stops the service.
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

/*
 * A Service that receives commands with its 
 * onHandleIntent event to load, save and expand 
 * Playlist objects; cancelling is handled in onStartCommand
 */
public class PlaylistManager extends IntentService {


    // extras passed to PlaylistManager :
	private static final String EXTRA_FILENAME = 
			"com.ZalmeBex.PlaylistManager.extra.FILENAME";
    /**
     * Each of these ids names a string-array resource: file names, titles, descriptions and track
     * types. EXPAND hands all four arrays to the expander.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the EXPAND intent's filename is not empty; if it is true, the expanded
     * playlist is saved under that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * In LOAD, a missing extra means one day (1000*60*60*24 = 86,400,000 ms), and 0 or less turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // extras passed from PlaylistManager :
	private static final String EXTRA_PLAYLIST_ID =
			"com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the status name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.ZalmeBex.PlaylistManager.extra.STATUS";

	// prefix of the actions handled and broadcast by this service
	private static final String ACTION_PREFIX =
		"com.ZalmeBex.Audioplayer_1579177724_65f7bb2563_a227019548.PlaylistManager.";
	// actions handled by this service
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";

    // intents broadcast by this service
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load that was not cancelled ends without a playlist, for example STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // name of the worker thread
    private static final String ACTION_START = 
    		"Audioplayer_1579177724_65f7bb2563_a227019548_PlaylistManager";

    /**
     * Static, so it is shared by every instance of the service. It is replaced by a successful
     * load, a successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

	// local broadcast manager 
	private LocalBroadcastManager localBroadcastManager;
	
    // status saved in shared preferences
    private static final String PREFS_NAME = 
    		"com.ZalmeBex.Audioplayer_1579177724_65f7bb2563_a227019548.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    
    /**
     * The operation now in progress is kept here so that onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
	
	
	public PlaylistManager() {
		super(ACTION_START);

	}

	/**
	 * Passes 0 as the maximum age, so the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;

	}
	
	
	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the age fits. For
	 * example, with a maximum of 86,400,000 ms and a timestamp two days before the start, the age
	 * is 172,800,000, the status becomes STALE and null is returned. A timestamp later than now
	 * gives a negative age, which also counts as stale unless the check is off. If the read is
	 * cancelled, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeAllowed) {
		Playlist result = null;
		
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// read the file
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					if (maxAgeAllowed <= 0
							|| (age >= 0 && age <= maxAgeAllowed)) {
						result = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
					} else {
						// too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
    /**
     * Reads the persisted value rather than the instance field, so callers outside a running
     * service see the last status stored. Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savePrefs = 
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	   	
        // first get the last preserved State we saved
        if (savePrefs != null && savePrefs.contains(PREFS_KEY_STATUS)) {
        	// if the KEY is there, then there must be a value in the string, or a default
        	savedStatus = 
        			PlaylistStatus.valueOf(savePrefs.getString(PREFS_KEY_STATUS, 
        					savedStatus.name()));
        }
        return savedStatus;
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
		
	}
	
	/**
	 * Lets other code choose the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
		
	}
	
	
	/**
	 * On success the status goes to SAVED and a SAVED broadcast is sent, and the early return
	 * skips the error path. A null playlist, a null or empty filename, or an IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);		

			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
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
	 * The field and the preference are updated together. commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus(PREFS_KEY_STATUS, stat);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent copiedIntent = new Intent();
		copiedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		copiedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		copiedIntent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(copiedIntent);
	};
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences savePrefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// we need an Editor object to make preference changes.
		if (savePrefs != null) {
			SharedPreferences.Editor editor = savePrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Copies the current status into the intent, so callers set the status before calling this.
	 * The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// use local intent to update visuals
		Intent copiedIntent = new Intent();
		copiedIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		copiedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		copiedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			copiedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			copiedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(copiedIntent);		
	};
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	};
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers return the stored value, which is the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }


	@Override
    public void onDestroy() {     
		
		// While SAVING, the loader is not flagged, so a save in progress is allowed to finish. A
		// running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {			
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();         
    }

	
	/**
	 * Called on the worker thread for one queued intent at a time, and chooses the work by action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The cancel check comes after the load, so a cancel wins even when a playlist
					// was read.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// check that not cancelled
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast that the playlist was loaded
						if (playlist != null) {
							// currentPlaylist is set before sending, so receivers can call
							// getCurrentPlaylist while handling this broadcast.
							Intent copiedIntent = new Intent();
							copiedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							copiedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
							// set current playlist so can retrieve later
							currentPlaylist = playlist;
							// only the id is sent, not the playlist itself
							copiedIntent.putExtra(EXTRA_FILENAME, filename);
							copiedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(copiedIntent);
						}
					} else {			
						// broadcast that the playlist was not loaded
						Intent copiedIntent = new Intent();
						copiedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						copiedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
						copiedIntent.putExtra(EXTRA_STATUS, status.name());
						copiedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(copiedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
								
				// Without a current playlist, the request skips to ERROR_EXPANDING with no
				// filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Keeps the source playlist's id for the broadcasts, because the expanded
					// playlist later replaces currentPlaylist.
					String baseUrl = playlist.id;
					
					Playlist expandedPlaylist = null;
					
					int filesArrayId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);                   
					int trackTypesArrayId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =
                            intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					if (!"".equals(filename)) {
						saveAfterExpand =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
														false);
					}
					// This cancel check runs before any resources are read, so a cancel here skips
					// all of that work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesArrayId);
								String[] titles = res
										.getStringArray(titlesArrayId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesArrayId);
                                // copy values from the playlist
                                expander.xmlUrl = playlist.xmlUrl;
                                expander.textFilename = playlist.textFilename;
                                expander.fileExtension = playlist.fileExtension;
                                expander.baseHost = playlist.baseHost;
                                // expand the resource arrays into a new playlist
                                expandedPlaylist = expander.expand(fileNames, titles,
										descriptions, trackTypes).toPlaylist();
							}
						}
					} 
					
					// stop if the expander was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseUrl);
					} else if (expandedPlaylist != null) {
						// The order is: status, then AudioService, then currentPlaylist, then the
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						// broadcast the expanded playlist
						if (expandedPlaylist != null) {
							Intent copiedIntent = new Intent();
							copiedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							copiedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
							currentPlaylist = expandedPlaylist;
							// setting expanded playlist;
							copiedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(copiedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, SAVED (or ERROR_SAVING).
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {			
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast the expanding error
						broadcastError(null, baseUrl);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				 	
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
            }
		} // end if on Intent.
	}
	
	
	/*
	 * Handles cancel requests before they reach the worker queue
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker. The intent still goes to super, where it is queued and then
		// ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			} 
		} 
		return super.onStartCommand(intent, flags, startId);
	}
}
