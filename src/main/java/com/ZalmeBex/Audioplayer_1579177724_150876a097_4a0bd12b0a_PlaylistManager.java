/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers without binding to the service. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read,
 * so those requests need an earlier successful LOAD or a setLoadedPlaylist call. Cancellation
 * arrives through onStartCommand on the main thread and sets flags that the worker checks.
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

public class Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager extends IntentService {

	// Actions:

	private static final String ACTION_PREFIX = "com.ZalmeBex.Audioplayer_1579177724_150876a097_4a0bd12b0a.PlaylistManager.";

	/**
	 * Reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS, then answers with BC_PLAYLIST_LOADED,
	 * BC_PLAYLIST_NOT_LOADED or BC_ERROR.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expands the static loaded playlist from four string-array resource ids in the extras;
	 * answers with BC_PLAYLIST_EXPANDED or BC_ERROR and may then save.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Writes the static loaded playlist to EXTRA_FILENAME; answers with BC_PLAYLIST_SAVED or
	 * BC_ERROR.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Acted on in onStartCommand before queueing, so it can reach the request the worker thread is
	 * already running.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts:

	public static final String BC_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when loading ended without a playlist and without cancellation, for example a stale or
	 * missing file; EXTRA_STATUS says which.
	 */
	public static final String BC_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BC_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BC_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// error broadcast, sent after a failed load, save or expand
	public static final String BC_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras:

	// input:

	public static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
	
	/**
	 * Long extra; when absent, onHandleIntent uses one day (86,400,000 ms), and 0 turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * String-array resource id; the four arrays go to PlaylistExpander.expand in the order files,
	 * titles, descriptions, track types.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; an absent filename still lets it
	 * through, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// output:

	// a STATUS extra is put in the intent for error and not-loaded broadcasts
	public static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
	
	/**
	 * Put in loaded and expanded broadcasts, and in error broadcasts when an id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Last value passed to setStatus; onDestroy and the broadcast extras read this field rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every instance and by callers of getLoadedPlaylist; replaced after each successful
	 * load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy set its state to CANCELLED on the main thread
	 * while the worker reads or writes with it; every load and save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Once set it stays true for this instance; LOAD checks it after reading, EXPAND before
	 * expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager() {
		super("Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any readable file yields a
	 * playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager.class);
		i.putExtra(Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audioplayer_1579177724_150876a097_4a0bd12b0a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // always force reload
		return i;
	}
	
	/**
	 * Returns UNKNOWN until the service has committed a status; because it reads the preference
	 * file, it works from any component, whether or not the service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences("com.ZalmeBex.Audioplayer_1579177724_150876a097_4a0bd12b0a.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); // playlist is loading while expanding
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); // playlist is saving while expanding
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers check for or supply a playlist so a following EXPAND or SAVE has one to work on
	 * without a LOAD.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before queueing, which is what lets
		// CANCEL interrupt running work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// busy.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// don't cancel the loader if we're still saving the playlist
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isParsing() || this.playlistLoader.isCounting()))
			this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// Unlike the loader, a busy expander is cancelled whatever the status.
		if (this.playlistExpander != null && (this.playlistExpander.isExpanding() || this.playlistExpander.isResolving()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Committed first so isLoading reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlistToLoad = this.loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a request cancelled after reading
					// finished still reports CANCELLED_LOADING and leaves loadedPlaylist
					// unchanged.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) { // if a playlist loader or expander sets the cancelled flag
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// A null result carries whatever status loadPlaylist set, for example
						// STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
						if (playlistToLoad == null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BC_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(EXTRA_STATUS, this.status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(bcIntent);
						} else {
							if (playlistToLoad != null) {
								final Intent bcIntent = new Intent();
								bcIntent.setAction(BC_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlistToLoad;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
								this.broadcastManager.sendBroadcast(bcIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING makes isLoading and isSaving both report true.
				this.setStatus(PlaylistStatus.EXPANDING);
				// With no loaded playlist the request ends with ERROR_EXPANDING and a BC_ERROR
				// carrying neither filename nor id.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					// Kept so the error broadcasts below name the playlist this request started
					// from.
					final String originalPlaylistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Unlike LOAD, cancellation is checked here before any work is done.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources res = this.getResources();
							if (res != null) {
								// A new expander per request replaces the field, so CANCEL reaches
								// only the current expansion.
								this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (this.playlistExpander != null) {
									final String[] fileNames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// Copy playlist metadata to the expander:
									this.playlistExpander.description = playlistToExpand.description;
									this.playlistExpander.language = playlistToExpand.language;
									this.playlistExpander.category = playlistToExpand.category;
									this.playlistExpander.version = playlistToExpand.version;

									// expand this playlist
									expandedPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over a result: even a built playlist is dropped and
					// reported as CANCELLED_EXPANDING.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, originalPlaylistId);
						} else {
							// Status and AudioService are updated before the broadcast, and the
							// expanded playlist replaces loadedPlaylist.
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent bcIntent = new Intent();
								bcIntent.setAction(BC_PLAYLIST_EXPANDED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(bcIntent);
							}
							// Runs after the EXPANDED broadcast, so receivers see
							// BC_PLAYLIST_EXPANDED first, then BC_PLAYLIST_SAVED or BC_ERROR.
							if (saveAfterExpanding)
								this.savePlaylist(expandedPlaylist, filename);
						}
					}
				} else { // playlistToExpand == null
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With nothing loaded, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file with a new PlaylistLoader, then rejects it by age or builds the playlist. It
	 * sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, leaves the status untouched on cancellation,
	 * and returns null except on the FRESH path.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while read is running.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before reading, so age is measured from the start of the request.
				final long currentMillisecs = System.currentTimeMillis();
				this.playlistLoader.read(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.isCountingCancelled()) {
					// cancelled: don't set a status, just return null
					loadedPlaylist = null;
				} else {
					// With the one-day default, a file dated 30 hours ago gives an age of
					// 108,000,000 ms, above 86,400,000, so it is STALE; a date 1 ms in the future
					// gives -1 and is also STALE.
					final long age = currentMillisecs - this.playlistLoader.dateMillis;
					// file is old if date was detected to be more than maxAgeMillisecs in the past or in the future;
					// a maxAgeMillisecs of 0 disables the check
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// file is too old, nothing to load
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.playlistLoader.createPlaylist(this); // create playlist to return
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent checks for
						// cancellation, so it can be told of a load later reported as cancelled.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND instead of ERROR_LOADING.
				loadedPlaylist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadedPlaylist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and BC_ERROR without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; while the status is SAVING, onDestroy leaves it running.
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Field and preference are updated together, so polling components and the broadcasts agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String name, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.ZalmeBex.Audioplayer_1579177724_150876a097_4a0bd12b0a.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new status once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(BC_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Copies the current status field, so callers must set the status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(bcIntent);
	}
}
