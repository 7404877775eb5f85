/*
 * Background intent service that loads, expands and saves the shared current playlist. It handles
 * one queued request at a time on its worker thread and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus both in a volatile field and in a private preferences file,
 * so other components can follow progress through the static getStatus helpers. LOAD reads a file
 * and can reject it by age, EXPAND rebuilds the current playlist from four string-array resources
 * and may save the result, and SAVE writes the current playlist. Cancellation arrives through
 * onStartCommand on the main thread, which flags the service and cancels the running loader or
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

public class Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate, so the broadcast helpers can only be used after the service has been
	 * created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The simple class name passed to super names the IntentService worker thread; the fields
	 * start with no loader or expander, not cancelled and an UNKNOWN status.
	 */
	public Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager() {
		super(Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager.class.getSimpleName());
		loader = null;
		expander = null;
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service whose action string equals ACTION_LOAD. The
	 * max age of 0 makes loadPlaylist skip the age check, because that check only runs when the
	 * age is above 0; an intent without this extra would get the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context aContext, String aFilename) {
		Intent intent =
				new Intent(

                   "com.ZalmeBex.Audioplayer_1579177724_afb1670f42_b8128920f3.PlaylistManager.action.LOAD",

                   null, aContext,Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager.class
				);
		intent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", aFilename);
		final long maxAge = 0;
		intent.putExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Returns the created playlist, or null when the file is missing, unreadable, cancelled or too
	 * old, with the status set to match. Only a successful load notifies AudioService. The loader
	 * is kept in a field so that onStartCommand and onDestroy can cancel it while load runs.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist returnValue = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when this request
				// started.
				final long modifiedTime = System.currentTimeMillis();
				loader.load(this,  aFilename);
				// If there was an error, or the loading was cancelled, skip creating the
				// playlist; an error is reported as ERROR_LOADING
				if (!(loader.isCancelled() || loader.hasError())) {
					// See if we should check the age
					boolean doLoad = true;
					if (aMaxAge > 0) {
						long savedMillis = loader.savedTime;
						long diffMillis = modifiedTime - savedMillis;
						// For example, with maxAge 86,400,000 and a playlist saved 25 hours
						// earlier, diffMillis is 90,000,000, which is above the limit, so doLoad
						// is false and the status becomes STALE. A saved time in the future gives
						// a negative difference and is also treated as stale.
						doLoad = !((diffMillis < 0) ||(diffMillis > aMaxAge));
					}

					if (doLoad) {
						returnValue = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(returnValue);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or cancel them on the main thread. The loader field is reused by savePlaylist
	 * for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The shown code only ever sets this to true after construction, so once a cancel arrives,
	 * later requests handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	static final String ACTION_PREFIX =
			"com.ZalmeBex.Audioplayer_1579177724_afb1670f42_b8128920f3.PlaylistManager.";

	/**
	 * The service and the static getStatus must use this same file name and key to share the
	 * status.
	 */
	static final String PREFS_FILE_NAME =
			"com.ZalmeBex.Audioplayer_1579177724_afb1670f42_b8128920f3.PlaylistManager";

	static final String PREF_NAME_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Extras

	// Resource IDs
	public static final String EXTRA_FILES_RES_ID = 
		"com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
					
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
					"com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
					"com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Boolean
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
					"com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID =
					"com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
					"com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This is 86,400,000 ms, the age limit used when a LOAD intent carries no max-age extra.
	 */
	public static final long DEF_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	

	// String
	public static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";

	// Actions

	// Communication
	
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	// Commands
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	// Broadcasts

	public static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
			
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Current playlist
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The playlist is static, so it is shared by every instance and caller. It is replaced after a
	 * successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Turns the stored status name back into the enum with valueOf, and gives UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper aWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				aWrapper.getSharedPreferences(Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager.PREFS_FILE_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager.PREF_NAME_STATUS))
			returnValue = PlaylistStatus.valueOf(
					prefs.getString(
							Audioplayer_1579177724_afb1670f42_b8128920f3_PlaylistManager.PREF_NAME_STATUS,
							PlaylistStatus.UNKNOWN.name()
					)
			);
		return returnValue;
	}

	static boolean isExpanding(ContextWrapper aWrapper) {
		return getStatus(aWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus actual = getStatus(aWrapper);
		return (actual == PlaylistStatus.LOADING) || (actual == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus actual = getStatus(aWrapper);
		return (actual == PlaylistStatus.SAVING) || (actual == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader field also holds the save loader, so its state is left untouched during SAVING. A
	 * pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();		
	}

	private void broadcastPlaylistSaved(String aFilename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}

	/**
	 * The current status name is included so receivers can tell apart the kinds of failure; a null
	 * filename or playlist id is left out of the extras.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null)
			errorBroadcast.putExtra(EXTRA_FILENAME, aFilename);
		if (aPlaylistId != null)
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action. Each branch
	 * sets a status first and ends with exactly one outcome broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent anIntent) {
		if (anIntent != null) {

			final String action = anIntent.getAction();
			String extra;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				extra = anIntent.getStringExtra(EXTRA_FILENAME);

				final long maxAge =
						anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

				// A missing or empty filename fails at once, without creating a loader.
				if ((extra == null) || ("".equals(extra))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extra, null);
					return;
				}

				Playlist aPlaylist = loadPlaylist(extra, maxAge);
				// A request counts as cancelled through the service flag, the loader or an
				// expander left from an earlier EXPAND. Without cancellation, a null playlist
				// gives a NOT_LOADED broadcast whose status says why, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (aPlaylist == null) {
						Intent errorBroadcast = new Intent();
						errorBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						errorBroadcast.putExtra(EXTRA_STATUS, status.name());
						errorBroadcast.putExtra(EXTRA_FILENAME, extra);
						broadcastManager.sendBroadcast(errorBroadcast);
					} else if (aPlaylist != null) {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is swapped before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = aPlaylist;
						loadedBroadcast.putExtra(EXTRA_FILENAME, extra);
						loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(extra, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The local reference is used for the whole expansion, even if currentPlaylist is
				// replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;

				// Resource IDs
				final int filesResID = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// NULL-able values
				String aFilename = anIntent.getStringExtra(EXTRA_FILENAME);

				// "".equals(null) is false, so a null filename still allows doSave; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				boolean doSave =
						(!"".equals(aFilename)) && (anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist aPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Use a member field for the expander, so that it can be accessed 
						// by other methods to be cancelled in onStartCommand
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);

							// The track index, position, play state and play mode are copied, so
							// the expanded playlist resumes where the old one was.
							expander.trackIndex = oldPlaylist.trackIndex;
							expander.trackPosition = oldPlaylist.trackPosition;

							expander.playState = oldPlaylist.playState;
							expander.playMode = oldPlaylist.playMode;

							aPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
						}
					}
				}

				Intent broadcast;
				// A cancellation takes precedence over any result the expander returned.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (aPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist, before currentPlaylist is
					// swapped to it.
					AudioService.onPlaylistExpanded(aPlaylist);
					
					if (aPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = aPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);	
					}
					
					if (doSave)
						savePlaylist(aPlaylist, aFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current at this moment; a null playlist or filename makes
				// savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist aPlaylist = currentPlaylist;
				String aFilename = anIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(aPlaylist, aFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}	

	/**
	 * Replaces the loader with one that wraps the playlist and writes it to the file. Success sets
	 * SAVED and sends the saved broadcast. Invalid input or an IOException sets ERROR_SAVING and
	 * sends an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		boolean errors = false;
		if ((aPlaylist != null) && (aFilename != null) && (!"".equals(aFilename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
					loader.save(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(aFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					errors = true;
				}
			}
		} else {
			errors = true;
		}
		if (errors) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a load
	 * or expand is still running on the worker. super still queues the intent, and onHandleIntent
	 * ignores it. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent anIntent, int flags, int startId) {
		if (anIntent != null) {
			final String action = anIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(anIntent, flags, startId);
	}
	
	/**
	 * The field is updated first, and then commit writes the preference synchronously, so
	 * getStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		storeStatus(PREF_NAME_STATUS, aStatus);
	}
	
	private void storeStatus(String aPrefName, PlaylistStatus aStatus) {
		SharedPreferences prefs =
						getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor aPrefEditor = prefs.edit();
			if (aPrefEditor != null) {
				aPrefEditor.putString(aPrefName, aStatus.name());
				aPrefEditor.commit();
			}
		}
	}
}
