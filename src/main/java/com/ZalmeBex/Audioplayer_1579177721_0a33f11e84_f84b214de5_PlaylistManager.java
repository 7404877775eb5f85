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
 * This {@link IntentService} loads a {@link Playlist} from a file, expands the current
 * {@link Playlist} from resource arrays and saves it to a file.
 * <p>
 * Loading and expanding can be cancelled with a cancel request. Results and errors
 * are sent as local broadcasts.
 * <p>
 * The current status of the {@link Playlist} is always saved to shared preferences so that
 * it can be retrieved whenever required. A loaded {@link Playlist} is considered to be stale
 * if older than a specified age.
 */
public class Audioplayer_1579177721_0a33f11e84_f84b214de5_PlaylistManager extends IntentService {
	// Prefix of the actions broadcast by this service.
	private static final String packagePrefix = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager.";
	
	// Prefix of the extras used with requests and broadcasts.
	private static final String extraPrefix = "com.ZalmeBex.PlaylistManager.extra.";
	
	// Name of the shared preferences holding the status.
	private static final String PREFERENCES_NAME = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager";
	
	// Request to load a Playlist from a file.
	private static final String ACTION_LOAD = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager.action.LOAD";
	
	// Request to expand the current Playlist from resource arrays.
	private static final String ACTION_EXPAND = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager.action.EXPAND";
	
	// Request to save the current Playlist to a file.
	private static final String ACTION_SAVE = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager.action.SAVE";
	
	// Request to cancel loading or expanding of the current playlist.
	private static final String ACTION_CANCEL = "com.ZalmeBex.Audioplayer_1579177721_0a33f11e84_f84b214de5.PlaylistManager.action.CANCEL";
	
	// ID of the Playlist to broadcast.
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	
	// Name of the file with which the Playlist is associated.
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	// Resource IDs of the string arrays used for expanding the Playlist.
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	/**
	 * Each of these extras names a string array resource; a missing extra reads as 0, which
	 * getStringArray rejects with Resources.NotFoundException.
	 */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	
	// Flag indicating whether to save the playlist after expanding it.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	// Maximum acceptable age of an existing playlist.
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	
	// Actions broadcast by PlaylistManager.
	// Simple notification broadcasts.
	private static final String ACTION_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after a successful expand and carries only the new playlist ID.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when loading ends without a playlist or error, for example on a stale or unreadable
	 * file, and carries the status name and filename.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";

	// Errors broadcast by PlaylistManager.
	// Includes info on any unsuccessful save, load or expand operations.
	private static final String ACTION_ERROR = packagePrefix + "broadcast.ERROR";
	
	// Status of the operation that generated a particular broadcast.
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	
	// The Playlist currently in use.
	private static Playlist currentPlaylist;
	
	// Helper for performing Playlist load, save or expand actions.
	// Also used to cancel Playlist expanding or loading.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on each expand request; onStartCommand and onDestroy read it from another thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Flag to indicate if loading or expanding has been cancelled.
	private volatile boolean cancelled;
	
	// Helper for broadcasting messages to objects in local memory.
	private LocalBroadcastManager localBroadcast;
	
	// Status associated with the current playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService runs requests one at a time on a single worker thread; the name labels that
	 * thread.
	 */
	public Audioplayer_1579177721_0a33f11e84_f84b214de5_PlaylistManager() {
		super("Audioplayer_1579177721_0a33f11e84_f84b214de5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get instance of LocalBroadcastManager.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread while the worker may still be busy, so it only flags the helpers; it
	 * does not wait for them.
	 */
	@Override
	public void onDestroy() {
		// Cancel any ongoing file operations if still active. Do not cancel saves to file.
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while saving so that a file write in progress is never cut
			// short.
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles requests to load, expand or save the current playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status to loading.
				setStatus(PlaylistStatus.LOADING);
				
				// The name of the file from which the playlist is to be loaded.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum allowable age of an existing playlist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING without touching any file.
				if ((filename == null) || "".equals(filename)) {
					// No file to load the playlist from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error action.
					broadcastError(filename, null);
				} else {
					// Attempt to load the playlist from the specified file.
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load
					// discards the result even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation may have interfered with loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// This error broadcast carries the filename but no playlist ID.
						broadcastError(filename, null);
					} 
					else if (playlist != null) {
						// Playlist loaded successfully.
						if (playlist != null) {
							// Broadcast details of the newly loaded Playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped only on success; a failed or
							// cancelled load keeps the previous one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(broadcast);
						}
					}
					else {
						// The playlist could not be loaded so 
						// broadcast a suitable intent.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Broadcast status and filename.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to expanding.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Attempt to expand the current playlist and optionally save it to a file.
				Playlist playlist = null;
				
			    // Read once so the whole expand works on one snapshot even if another caller
			    // replaces the current playlist meanwhile.
			    Playlist old = currentPlaylist;
			    if (old != null) {
			    	// Store the existing Playlist's ID.
			    	// This will be required for cancelled or null playlist broadcasts.
			    	String oldId = old.id;
			    	
			    	// Resource IDs of the arrays of files, titles, descriptions and track types.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
			    	// Flags to remember to save the expanded Playlist and what filename to use if so.
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this check, but savePlaylist later rejects it and
			    	// reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = !"".equals(filename) && 
			    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			    	// The cancelled flag is never cleared, so after one cancel every later expand
			    	// in this service instance reports CANCELLED_EXPANDING.
			    	if (cancelled) {
			    		// Expanding was cancelled before it started.
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		// Broadcast error action to tell that expansion was cancelled.
			    		broadcastError(null, old.id);
			    		return;
			    	} else if (old != null) {
			    		// Get resources object.
			    		final Resources res = getResources();
			    		if (res != null) {
			    			// Instantiate a playlist expander to expand the old playlist.
			    			expander = new Playlist.PlaylistExpander(old.id, old.name);
			    			if (expander != null) {
			    				// Load arrays needed for expanding the playlist.
			    				final String[] files = 
			    					res.getStringArray(filesResId);
			    				final String[] titles = 
			    					res.getStringArray(titlesResId);
			    				final String[] descriptions = 
			    					res.getStringArray(descriptionsResId);
			    				final String[] trackTypes = 
			    					res.getStringArray(trackTypesResId);
			    				// Copy the old playlist's settings and expand it.
			    				expander.playMode = 
			    					old.playMode;
			    				expander.repeatMode = 
			    					old.repeatMode;
			    				expander.sortOrder = 
			    					old.sortOrder;
			    				expander.position = 
			    					old.position;
			    				// The new playlist keeps the old ID and name and copies play mode,
			    				// repeat mode, sort order and position from the old one.
			    				playlist = expander.expand(files, titles, descriptions, trackTypes)
			    					.build();
			    			}
			    		}			    
			    	}
				
			    	// An expander cancelled during expand wins over any playlist it built.
			    	if ((expander != null && expander.isCancelled())) {
			    		// Cancellation may have interfered with expanding.
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldId);
			    	} 
			    	else if (playlist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// Called with the expanded playlist before it is made current.
			    		AudioService.onPlaylistExpanded(playlist);
			    		// Playlist expanded successfully.
			    		if (playlist != null) {
			    			// Broadcast details of the newly expanded Playlist.
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			setCurrentPlaylist(playlist);
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			localBroadcast.sendBroadcast(broadcast);
			    		}
			    		// Saving goes through savePlaylist, which sets its own SAVING, SAVED or
			    		// ERROR_SAVING status and broadcasts.
			    		if (saveAfterExpanding)
			    			// Save the expanded playlist.
			    			savePlaylist(playlist, filename);
			    	}
			    	else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		// The playlist could not be expanded so 
			    		// broadcast an error message.
			    		broadcastError(null, oldId);
			    	}
			    } else {
			    	// There is no current playlist to expand.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	// Neither filename nor ID is known when there was no playlist to expand.
			    	broadcastError(null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				// Set status to saving.
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist to a file.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads Playlist from passed-in filename and sets the resulting status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Attempt to load the playlist from the specified file.
		Playlist playlist = null;
		// Kept in the field so a cancel request can flag this loader while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus fileStatus;
			try {
				// Compute current time to calculate age of any existing playlist.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// The loader reports a cancel or failure through flags, not exceptions; then null
				// is returned, a failure sets ERROR_LOADING and a cancel leaves LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing is loaded if the loader was cancelled or failed.
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Work out if existing playlist is fresh.
					final long age = now - loader.savedTimeMillis;
					// maxAgeMillis of 0 or less disables the age check. A negative age, such as a
					// save time ahead of the clock, counts as stale. Example: saved 90000000 ms
					// ago with the one-day limit 86400000 is stale.
					final boolean fresh = maxAgeMillis <= 0 || 
						(age >= 0 && age <= maxAgeMillis);
					if (fresh) {
						// Playlist is fresh so read it.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist is too old to be used.
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A normal return skips the catch-only status update below.
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than a general load error.
				fileStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				fileStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Set the playlist status if the playlist could not be loaded.
			setStatus(fileStatus);
		}
		return playlist;
	}
	
	/**
	 * Saves passed-in Playlist to file. Status set to ERROR_SAVING if 
	 * the Playlist could not be saved.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// Save the playlist to a file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Also set when called from the expand path, so onDestroy leaves this loader running
			// during the write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				// Attempt to save the playlist to the specified file.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast details of the newly saved Playlist.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Saves status to shared preferences and 
	 * sets it to be returned to clients.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written on every change so getStatus from other components sees the latest state even
		// without a reference to this service.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Saves a status under the given key to shared preferences. 
	 */
	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences( 
				PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			// Begin writing to preference editor if we can get one.
	    	SharedPreferences.Editor editor = pref.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// Commit changes.
	            editor.commit();
	        }
		}
	}
	
	/**
	 * Loads the status from shared preferences or returns 
	 * UNKNOWN if no status is saved to shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		String key = "STATUS";
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences( 
				PREFERENCES_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		return (pref != null && pref.contains(key)) ? 
				PlaylistStatus.valueOf(pref.getString(key, 
						PlaylistStatus.UNKNOWN.name()))
						: defaultStatus;
	}
	
	/**
	 * Broadcast filename of a newly saved Playlist. 
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast the status with the filename, the 
	 * playlist ID or both, where given. 
	 */
	private void broadcastError(final String filename, final String oldId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure apart by the status name, since all errors share one action.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (oldId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, oldId);
		localBroadcast.sendBroadcast(broadcast);
	}
	
	/**
	 * Get current Playlist. Return null if no Playlist set.
	 * 
	 * @return Current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets given Playlist as current Playlist.
	 * 
	 * @param playlist new Playlist to set as current Playlist.
	 */
	static void setCurrentPlaylist(
			final Playlist playlist) {
		// Static field, so the current playlist is shared by every instance and outlives this
		// service.
		currentPlaylist = playlist;
	}
	
	/**
	 * Return true if Playlist is currently being expanded.
	 * 
	 * @param context context in which to operate.
	 * @return true if currently expanding Playlist. 
	 */
	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if Playlist is currently being loaded or expanded.
	 * 
	 * @param context context in which to operate.
	 * @return true if currently loading or expanding Playlist. 
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if Playlist is currently being saved or 
	 * expanded.
	 * 
	 * @param context context in which to operate.
	 * @return true if currently saving or expanding Playlist. 
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPackagePrefix() { return packagePrefix; }
	
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177721_0a33f11e84_f84b214de5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 makes any saved playlist count as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		else {
			String action = intent.getAction();
			// A cancel request sets a stop flag which is checked 
			// after loading or expanding.
			if (ACTION_CANCEL.equals(action)) {
				// Set cancellation flag and cancel ongoing operations.
				cancelled = true;
				if (loader != null)
					loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf triggers onDestroy, which cancels the helpers again; queued requests
				// after the cancel are dropped.
				stopSelf();
			}
			// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
}
