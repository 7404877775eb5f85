/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, SAVE writes the current playlist, and CANCEL flags work that is running. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can read it from any context. Results go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static current playlist that
 * later SAVE and EXPAND intents use.
 */
package com.ZalmeBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZalmeBex.Playlist.PlaylistExpander;
import com.ZalmeBex.Playlist.PlaylistLoader;
import com.ZalmeBex.Playlist.PlaylistLoader.LoaderFlag;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager extends
		IntentService {

	private static final String PREFIX = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.";
	/**
	 * Name of the private shared preferences file that holds the persisted status under
	 * SAVED_PLAYLIST_STATUS_KEY.
	 */
	private static final String PREFS = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager";
	private static final String SAVED_PLAYLIST_STATUS_KEY = "STATUS";

	static final String ACTION_LOAD = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ZalmeBex.Audioplayer_1579177723_ebef1eadc2_27f1dade6b.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance within the process. LOAD and EXPAND replace it
	 * on success, SAVE and EXPAND read it, and other components reach it through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread. savePlaylist reuses the loader field, so it may hold
	 * a save rather than a load.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared here, so any LOAD or EXPAND this
	 * instance handles afterwards reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager() {
		super("Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist accept
	 * the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads fileName, then accepts it only if its age fits maxAge. A maxAge of zero or less
	 * accepts any age; otherwise the age, measured from the loader's timestamp, must lie between 0
	 * and maxAge. For example, with the one-day default and a file stamped two days ago, age is
	 * 172800000 ms, which exceeds 86400000, so the status becomes STALE and null is returned. Only
	 * an accepted playlist is passed to AudioService and returned; a cancelled load leaves the
	 * status unchanged and returns null.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAge) {
		Playlist res = null;
		long currentTime = 0;
		long lastModified = 0;
		long age = 0;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				currentTime = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasError()) {
					lastModified = loader.timestamp;
					// A timestamp later than currentTime gives a negative age, which fails the
					// check unless maxAge is zero or less.
					age = currentTime - lastModified;
					if (maxAge <= 0
							|| (age >= 0 && (maxAge < 0 || age <= maxAge))) {

						res = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(res);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the next one for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return res;
	}

	/**
	 * Reads the status that setStatus persisted, returning UNKNOWN when nothing is stored. It
	 * reads preferences rather than the instance field, so it works from any context even when no
	 * service instance exists.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stringStatus = null;
		if (sharedPreferences != null
				&& sharedPreferences.contains(SAVED_PLAYLIST_STATUS_KEY)) {
			stringStatus = sharedPreferences.getString(SAVED_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			res = PlaylistStatus.valueOf(stringStatus);
		}

		return res;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to fileName through a new PlaylistLoader, which replaces the loader field. A
	 * null playlist, a null or empty name, or an IOException ends in ERROR_SAVING plus an error
	 * broadcast; otherwise the result is SAVED plus a saved broadcast. Setting SAVING first also
	 * keeps onDestroy from flagging this loader as cancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean exceptionThrown = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					exceptionThrown = true;
				}
			} else {
				return;
			}
		} else {
			exceptionThrown = true;
		}
		// The status is set before broadcasting because broadcastError copies the current status
		// name into the intent.
		if (exceptionThrown) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
	}

	/**
	 * Keeps the volatile field and the persisted copy in step. commit writes synchronously, which
	 * suits its callers because they run on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(SAVED_PLAYLIST_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_FILENAME,
				fileName);

		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean res = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING) {
			res = true;
		}

		return res;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
	 * helper sees an expansion as busy.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean res = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			res = true;
		}

		return res;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		boolean res = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			res = true;
		}

		return res;
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		String val = null;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if(editor != null) {
				val = status.name();
				editor.putString(key, val);
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name, so receivers learn from EXTRA_STATUS
	 * which step failed. The file name and playlist id are added only when non-null, giving the
	 * file name for LOAD and SAVE failures and the playlist id for EXPAND ones.
	 */
	private void broadcastError(
			final String fileName,
			final String mediaId
		) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(
					Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if(mediaId != null) {
			intent.putExtra(
					Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_PLAYLIST_ID, 
					mediaId); 
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any broadcast, because every broadcast helper and onHandleIntent send
		// through this field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left running; only a running or pending load is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.flag = LoaderFlag.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so a CANCEL acts only through the flags set
	 * earlier in onStartCommand. For LOAD the status passes LOADING and then usually becomes
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, and the outcome is broadcast as loaded, not
	 * loaded, or error.
	 */
	@Override
	protected void onHandleIntent(final Intent inIntent) {
		String action = null;
		String fileName = null;
		Playlist playlist = null;
		long maxAge = DEFAULT_MAX_AGE_MILLISECS;
		Intent intent = null;
		boolean createPlaylist = false;

		if (inIntent != null) {
			action = inIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				fileName = inIntent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra uses the one-day default; createLoadIntent always
				// supplies 0.
				maxAge = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName,
							maxAge);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// loadPlaylist runs; a cancellation wins over any result.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else { // Not cancelled
						if (playlist != null) {
							if (playlist != null) {
								intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Becomes the playlist that later SAVE and EXPAND intents act on.
								currentPlaylist = playlist;
								intent.putExtra(
										Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_FILENAME,
										fileName);
								intent.putExtra(
										Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancellation;
							// EXTRA_STATUS tells receivers whether the file was stale, missing or
							// unreadable.
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(
									Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_STATUS,
									status.name());
							intent.putExtra(
									Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_FILENAME,
									fileName);
							broadcastManager.sendBroadcast(intent);
						}
					}
				} else {
					// A null or empty file name is reported as a loading error without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(inIntent.getAction())) {
				// Only flags the work; the expansion itself runs after the action branches.
				setStatus(PlaylistStatus.EXPANDING);
				createPlaylist = true;
			} else if (ACTION_SAVE.equals(inIntent.getAction())) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist; savePlaylist reports an error
				// when none is set or the file name extra is missing or empty.
				savePlaylist(currentPlaylist, inIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(inIntent.getAction())) {

				// Nothing to do here: the cancel flag is set in onStartCommand.

			}

			if (createPlaylist) {
				Intent broadcastIntent = null;
				String[] fileEntries = null;
				String[] trackTitles = null;
				String[] trackDescriptions = null;
				String[] trackTypes = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				boolean saveAfterExpanding = false;
				playlist = currentPlaylist;
				Playlist expanded = null;
				String mediaId = null;
				Resources resources = null;
				// Expansion needs a current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no playlist
				// id.
				if (playlist != null) {
					mediaId = playlist.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException for the default 0 or for
					// any id with no array.
					filesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = inIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = inIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0); 
					fileName = inIntent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag extra and a non-empty name. A null name passes
					// this test, so with the flag set savePlaylist runs and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName);
					saveAfterExpanding = saveAfterExpanding
							&& inIntent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Do not build the playlist once a cancel request has arrived.
					if (!cancelled) {
						if (playlist != null) {
							resources = this.getResources();
							if (resources != null) {
								expander = new PlaylistExpander(
										playlist.id,
										playlist.name
										);
								if (expander != null) {
									fileEntries = resources
											.getStringArray(filesResId);
									trackTitles = resources
											.getStringArray(titlesResId);
									trackDescriptions = resources
											.getStringArray(descriptionsResId);
									trackTypes = resources
											.getStringArray(trackTypesResId);
									// Copying these fields from the current playlist lets the
									// built playlist keep its title, author, description and
									// category along with the same id and name.
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expanded = expander.addTracks(fileEntries,
											trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mediaId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, mediaId);
					return;
				}

				// The cancelled branch above has already returned, so this sees only a cancel
				// that came in while expanding.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mediaId);
				} else {
					// A null result with no cancellation means no expanded playlist was built, and
					// it is reported as ERROR_EXPANDING.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before any broadcast
						// receiver hears of it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(
									Audioplayer_1579177723_ebef1eadc2_27f1dade6b_PlaylistManager.EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving after the broadcast means receivers see EXPANDED even if the save
						// then fails; savePlaylist sends its own saved or error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, mediaId);
					}
				}

			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before IntentService queues it, which lets
	 * CANCEL reach work already running on the worker thread. It sets the cancelled flag, flags
	 * the loader, cancels the expander and stops the service. The intent is still handed to super,
	 * and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		String action = null;
		if(intent != null) {
			action = intent.getAction();
			if (intent != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.flag = LoaderFlag.CANCELLED;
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
