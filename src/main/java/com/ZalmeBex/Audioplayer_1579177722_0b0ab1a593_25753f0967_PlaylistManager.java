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
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving {@link Playlist}s.
 */
public class Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Static variables. */
	private static final String PACKAGE = "com.ZalmeBex";
	/**
	 * Settings and action names hang off this prefix, but extras use PACKAGE alone, so senders
	 * must build extras with EXTRA_PREFIX rather than ACTION_PREFIX.
	 */
	private static final String PACKAGE_PREFIX = "com.ZalmeBex.Audioplayer_1579177722_0b0ab1a593_25753f0967";
	
	/* Shared preferences setting keys and values. */
	private static final String 
		SETTINGS_ID = PACKAGE_PREFIX + ".PlaylistManager",
		SETTING_STATUS = "STATUS"
	;
	
	/* Action prefix. */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.";
	
	/* Actions. */
	// For loading/saving playlists.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * CANCEL is handled in onStartCommand on the main thread, not queued, so it can reach a loader
	 * or expander while onHandleIntent is still running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// For expanding incomplete playlists into a usable format.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/* Broadcasts. */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String 
		// Broadcasts for successful loading/saving/expanding.
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		// Broadcasts when there is an error loading or saving the playlist.
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"
	;

	/* Extras. */
	private static final String EXTRA_PREFIX = PACKAGE + ".";
	private static final String 
		// For loading playlists. 
		EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
		// For expanding partial playlists.
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		// Used when notifying listeners of error.
		EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS"
	;
	
	/* Other settings. */
	// Default maximum age of a playlist when it is being loaded: 24 hours.
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/* Status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Instance members. */
	private LocalBroadcastManager broadcastManager; 
	
	/** The loader for loading and saving the playlist. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The expander for expanding the playlist. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Flag set when a cancel request has been received. */
	private volatile boolean cancelled;
	
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager() {
		super("Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager");
	}
	
	/** @return						an {@link Intent} for loading a playlist. */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, 
				Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off in loadPlaylist (it only applies when maxAge >
		// 0), so playlists loaded this way are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* State related methods. */
	
	/** @return 					last {@link PlaylistStatus} saved. */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = wrapper.getSharedPreferences(SETTINGS_ID, MODE_PRIVATE);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, so renaming a constant breaks reading a previously saved
			// status.
			status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets the class status to <code>status</code>, then saves that status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(SETTING_STATUS, status);
	}
	
	/**
	 * Saves <code>status</code> to the shared preferences associated with the given <code>key</code>.
	 * 
	 * @param key							the key of the shared preference setting for which to 
	 * 											save the <code>value</code>.
	 * @param value							the {@link PlaylistStatus} value to save.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(SETTINGS_ID, MODE_PRIVATE);
		
		if (settings != null) {
			// Get the shared preferences editor.
			final SharedPreferences.Editor editor = settings.edit();
			
			// Save the setting.
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a status read from another component right
				// after this call already sees the new value.
				editor.commit();
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Setters. */
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist						the current playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager.currentPlaylist = playlist;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Getters. */
	
	/** @return		the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** @return		<code>true</code> if the last saved status is expanding. */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/** @return	<code>true</code> if the last saved status is loading or expanding. */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** @return	<code>true</code> if the last saved status is saving or expanding. */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Broadcasts. */
	
	/**
	 * Broadcasts the file name of the playlist that was saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that an error has occurred with loading/saving a playlist. 
	 * 
	 * @param filename						the playlist file name, or <code>null</code>.
	 * @param playlistId					the playlist id, or <code>null</code>.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast the error status.
		final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Overriden methods. */
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Get the broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Quit the service if the user has stopped a process.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flag.
			cancelled = true;
			
			if (loader != null) {
				// Cancel the loader.
				loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
			}
			
			if (expander != null) {
				// Pause the expander.
				expander.pause();
			}
			
			// Stop the service.
			stopSelf();
		}
		
		// The superclass queues the intent for onHandleIntent on the worker thread; returning its
		// result keeps the IntentService redelivery behaviour.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader if it's still running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting())) {
			loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
		}
		
		// Pause the expander if it's still running. 
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.pause();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			loadPlaylist(intent);
		}
		else if (ACTION_EXPAND.equals(action)) {
			expandPlaylist(intent);
		}
		else if (ACTION_SAVE.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist, not anything carried in the intent; if nothing
			// has been loaded yet, savePlaylist reports ERROR_SAVING.
			savePlaylist(Audioplayer_1579177722_0b0ab1a593_25753f0967_PlaylistManager.currentPlaylist, filename);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	/* Private methods. */
	/**
	 * Handles logic for loading a playlist. Sends broadcasts on success (<code>BROADCAST_PLAYLIST_LOADED
	 * </code>) or failure (<code>BROADCAST_PLAYLIST_NOT_LOADED</code>).
	 * 
	 * @param intent						the {@link Intent} calling this service.
	 */
	private void loadPlaylist(final Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		
		// Get the filename.
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		
		// A missing extra means a 24-hour limit; createLoadIntent passes 0, which disables the
		// limit.
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		
		// Must have a filename.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		final Playlist playlist = loadPlaylist(filename, maxAge);
		
		// The cancel check comes after the load returns, so a cancelled load reports
		// CANCELLED_LOADING even when a playlist came back.
		if (cancelled || (loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if (playlist == null) {
			// Broadcast an unloaded status.
			final Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	// status here is whatever loadPlaylist(String, long) left: STALE, NOT_FOUND or
        	// ERROR_LOADING.
        	broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		
		// Update the current playlist.
		if (playlist != null) {
			// Broadcast the loaded playlist.
			final Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	// The current playlist is replaced only on a successful, uncancelled load.
        	currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	

	/**
	 * Loads the playlist with the given <code>filename</code> if it is not older than 
	 * <code>maxAge</code>.
	 * 
	 * @return								the loaded playlist, or <code>null</code>.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAge) {
		// Return immediately if we don't have a loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		try {
			// Current time, for the age check.
			final long now = System.currentTimeMillis();
			
			// Load the playlist.
			loader.load(this, filename);
			
			// Stop if the load was cancelled or failed; a failure is a load error.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// See if the playlist we loaded is new enough.
			final long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			Playlist playlist = loader.createPlaylist(this);
			
			// We got the playlist, i.e., it wasn't too stale.
			setStatus(PlaylistStatus.FRESH);
			
			// Hand the playlist to the audio service.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		}
		catch (final FileNotFoundException e) {
			// Set the status to not found.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Saves <code>playlist</code> to storage with the file name <code>name</code>.
	 * 
	 * @param playlist						the {@link Playlist} to save.
	 * @param name							the file name to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String name) {
		if (playlist == null || name == null || "".equals(name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader
		// instead of any earlier load loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, name);
			
			// We successfully saved the playlist.
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the save.
			broadcastPlaylistSaved(name);
		}
		catch (final IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}
	
	/**
	 * Handles expanding a playlist that may be only partially loaded (without any file types) into
	 * a full playlist.  Sends out broadcasts for playlist expanded or cancelled.
	 * 
	 * @param intent						the calling {@link Intent}.
	 */
	private void expandPlaylist(final Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		
		// Expansion always works on the static current playlist, so a load has to set it before
		// EXPAND is sent.
		final Playlist partialPlaylist = currentPlaylist;
		if (partialPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		// Get the playlist, the URLs array, the track types array, the titles array, and the 
		// descriptions array, and get the boolean indicating whether or not to save the 
		// playlist after expanding it.
		Playlist playlist = partialPlaylist;
		final String currentPlaylistId = playlist.id;
		// Missing resource ids default to 0, and getStringArray(0) throws
		// Resources.NotFoundException, which is not caught here.
		final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename still passes this check, and savePlaylist then reports ERROR_SAVING.
		final boolean saveAfterExpanding = !"".equals(filename) && 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			playlist = null;
			return;
		}
		else {
			final Resources res = getResources();
			if (res == null) {
				playlist = null;
			}
			else {
				// Build the expander.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					// Convert resources to the needed arrays.
					final String[] urls = res.getStringArray(urlsResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					
					// Set expander fields.
					expander.position = playlist.position;
					expander.repeatMode = playlist.repeatMode;
					expander.playMode = playlist.playMode;
					expander.options = playlist.options;
					
					// Expand the playlist.
					playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
				}
				else {
					playlist = null;
				}
			}
		}
		
		// A cancel seen after expand returns throws the result away; currentPlaylist keeps the
		// partial playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylistId);
			return;
		}
		
		if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			
			// Update the playlist in the instances.
			AudioService.onPlaylistExpanded(playlist);
		
			// We expanded the playlist.  Update and broadcast it.
			if (playlist != null) {
				// Broadcast the expanded playlist.
				final Intent broadcast = new Intent();
	        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlaylistId);
			return;
		}
		
		// Save the playlist if we need to.
		if (saveAfterExpanding) {
			// Saving runs only after a successful expansion, and the status moves on from EXPANDED
			// to SAVING.
			savePlaylist(playlist, filename);
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
}
