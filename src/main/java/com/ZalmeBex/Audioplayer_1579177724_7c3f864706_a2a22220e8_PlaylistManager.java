/*
 * Runs playlist load, expand and save jobs off the main thread, one queued start intent at a time,
 * and reports each outcome to listeners in the same app through local broadcasts. onHandleIntent
 * picks the job by intent action. A load reads a file through Playlist.PlaylistLoader and may
 * reject it as too old. An expand builds a new playlist from four resource string arrays plus the
 * loaded playlist's metadata, and a save writes the loaded playlist. The loaded playlist lives in
 * a static field, and each setStatus call also writes the status to SharedPreferences so the
 * static isLoading-style helpers can read it without a service instance. Cancel intents are caught
 * in onStartCommand, on the main thread, where they set the flags that the worker thread checks.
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

public class Audioplayer_1579177724_7c3f864706_a2a22220e8_PlaylistManager
		extends IntentService 
{
	// Actions
	
	private static final String ACTION_LOAD =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.action.CANCEL";

    // Parameters

    private static final String EXTRA_FILENAME =
    		"com.ZalmeBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = 
    		"com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Broadcasts
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.broadcast.ERROR";

	// Broadcast parameters
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.ZalmeBex.PlaylistManager.extra.STATUS";

	// Private data
	
    private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
	 * flag them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so once set, every later
	 * load or expand handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	// Shared Preferences
	
	private static final String SHARED_PREFERENCES =
			"com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager";
	
	// Private fields in Shared Preferences
	
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * The string passed to super names the worker thread.
	 */
	public Audioplayer_1579177724_7c3f864706_a2a22220e8_PlaylistManager() {
		super("Audioplayer_1579177724_7c3f864706_a2a22220e8_PlaylistManager");
	}
    
	// Local and package access
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177724_7c3f864706_a2a22220e8_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, because loadPlaylist tests maxAgeMilliSecs > 0. An intent
		// without this extra falls back to one day instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No maximum age
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable, and each of those cases except cancellation also sets a matching status. The
	 * loader is kept in a field so a cancel can flag it mid-load. On success the playlist goes to
	 * AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Open the file and check it is fresh enough
				long currentTimestamp = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed; a failure is a load error
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// The current time is captured before open, so the time spent opening does not
				// count toward the age. Example: a one-day limit of 86,400,000 ms and a file
				// stamped 90,000,000 ms ago gives STALE. A timestamp in the future gives a
				// negative age, which is also STALE.
				long ageMilliSecs = currentTimestamp - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					// File previously loaded but too old, so don't use it
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Load the playlist
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Otherwise it returns whatever the last setStatus
	 * call stored, from any instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
    }

    /**
     * The action and broadcast strings start with this prefix; the extra keys use a shorter one.
     */
    public static String getPrefix() {
		return "com.ZalmeBex.Audioplayer_1579177724_7c3f864706_a2a22220e8.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers that hold
	 * no instance.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the disk. The playlist is wrapped in a new loader held in the loader field, which onDestroy
	 * leaves alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		// Try to save the playlist
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);						
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcastError and the NOT_LOADED broadcast, so every error
	 * path calls this before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		toBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(toBroadcast);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call from another component sees
    			// the new value as soon as this returns.
    			editor.commit();
    		}
    	}
    }

	/**
	 * Filename and playlist ID are added only when non-null; expansion errors pass the ID and load
	 * or save errors pass the filename.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_ERROR);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		toBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(toBroadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast goes through this manager. IntentService runs onHandleIntent only after
        // onCreate, so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; a running load or expansion is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, so jobs never overlap. The static loaded playlist carries
	 * results from a load to a later expand or save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Playlist loading logic
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Callers that omit the extra get a one-day limit. buildLoadIntent passes 0 to disable
			// it.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				// A filename has been specified
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Validate cancelled, loader and expander
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Loading or expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}	

				// Here status holds whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				// Receivers can tell these apart by EXTRA_STATUS.
				if (playlist == null) {
					// Unable to load playlist
					Intent toBroadcast = new Intent();
					toBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					toBroadcast.putExtra(EXTRA_STATUS, status.name());
					toBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(toBroadcast);
				}
				else {
					if (playlist != null) {
						Intent toBroadcast = new Intent();
						toBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist gets this playlist.
						setLoadedPlaylist(playlist);
						toBroadcast.putExtra(EXTRA_FILENAME, filename);
						toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(toBroadcast);
					}
				}
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			// Playlist expanding logic
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;

			// Expansion needs a playlist left by an earlier load or expansion. Without one it
			// stops with ERROR_EXPANDING and no IDs.
			Playlist loadedPlaylist = getLoadedPlaylist();
			if (loadedPlaylist == null) {
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String loadedPlaylistID = loadedPlaylist.id;
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The save needs the flag set and a filename other than "". A null filename still
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				// Expansion cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else {
				// Expansion not cancelled
				if (loadedPlaylist == null) {
					return;
				}

        		Resources resources = getResources();
        		if (resources != null) {
        			// The expander is kept in a field so a cancel can reach it during the build.
        			// It starts from the loaded playlist's id and name, and the next lines copy
        			// four more fields.
        			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
        			if (expander != null) {
        				String[] grpAudioFiles = resources.getStringArray(filesResID);
        				String[] grpAudioTitles = resources.getStringArray(titlesResID);
        				String[] grpAudioDescs = resources.getStringArray(descriptionsResID);
        				String[] grpTrackTypes = resources.getStringArray(trackTypesResID);
        				expander.author = loadedPlaylist.author;			// Playlist author copied from original
        				expander.title = loadedPlaylist.title;  			// Playlist title copied from original
        				expander.description = loadedPlaylist.description;	// Playlist description copied from original
        				expander.url = loadedPlaylist.url;   			// Playlist URL copied from original
        				// The four arrays are passed in the same order they were read: files,
        				// titles, descriptions, track types.
        				playlist = expander.addTracks(grpAudioFiles, grpAudioTitles, grpAudioDescs, grpTrackTypes).build();
        			}
        		}
        	}
			
        	// Catches a cancel that arrived while the tracks were being built. The expanded
        	// playlist is then discarded and the loaded one is kept.
        	if (expander != null && expander.isCancelled()) {
        		// Playlist expansion cancelled
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, loadedPlaylistID);
        		return;
        	}

        	if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist, which replaces the loaded one just below.
				AudioService.playlistExpanded(playlist);
    			if (playlist != null) {
    				Intent toBroadcast = new Intent();
    				toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(playlist);
    				toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcaster.sendBroadcast(toBroadcast);
    			}
    			// Saving runs after the EXPANDED broadcast, so receivers hear about the expansion
    			// before any SAVED or error broadcast.
    			if (saveAfterExpanding) {
					savePlaylist(playlist, filename);					
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistID);
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			// Playlist saving logic
			
			setStatus(PlaylistStatus.SAVING);

			// Playlist previously loaded
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load or expansion left. If there is none,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		} 
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Called on the main thread for every start, before the intent is queued, so a cancel reaches
	 * a running job at once instead of waiting behind it. The cancel intent is still queued and
	 * then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
}
