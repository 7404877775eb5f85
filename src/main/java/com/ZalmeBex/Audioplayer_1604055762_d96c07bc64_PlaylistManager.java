/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step writes its progress to a status field and to shared preferences, so other
 * components can poll it through readStatus and the is* helpers. Outcomes reach the UI as local
 * broadcasts. The static current playlist is set by a successful load or expand, and expand and
 * save both read it, so a load must succeed before either one is useful. Cancellation comes in
 * through onStartCommand on the main thread and sets volatile flags that the running job checks.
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

public class Audioplayer_1604055762_d96c07bc64_PlaylistManager extends IntentService
{
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ZalmeBex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts sent from this class to the UI
	private static final String broadcastPrefix = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	/**
	 * The error broadcast is used for loading, expanding, saving and cancellation failures alike;
	 * receivers tell them apart by the status extra.
	 */
	public static final String BROADCAST_ERROR_LOADING_PLAYLIST = broadcastPrefix + "ERROR";
	private LocalBroadcastManager broadcaster;

	private static final String EXTRA_STATUS = "com.ZalmeBex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID";

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives a single service instance; it is null until a load or
	 * expand succeeds.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to shared preferences; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String SHARED_PREFS_NAME = "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	/**
	 * The 0 max age means a saved playlist is accepted however old it is. The one-day default
	 * applies only to load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604055762_d96c07bc64_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.
		return loadIntent;
	}

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 86400000 = 1 day.

	/**
	 * The loop body runs at most once because of the break; it acts as a guarded block. A null
	 * playlist, or a null or empty filename, skips it and falls through to ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		while (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			break;
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Writing both the field and the preferences lets readStatus see the status from other
	 * components, even after this service instance is gone.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHARED_PREFS_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs == null) return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the new status is stored before setStatus returns.
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS_KEY))
		{
			String statusName = sharedPrefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	/**
	 * An expand counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return "com.ZalmeBex.Audioplayer_1604055762_d96c07bc64.PlaylistManager.";
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Puts the current status name in the broadcast. The filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR_LOADING_PLAYLIST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	// Loads the playlist file; returns null if it is stale, cancelled or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		// Stays null, and so reports "not loaded", for stale, missing, failed or cancelled reads.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading doesn't add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliseconds = now - loader.savedTimeMillis;
					// With maxAgeMS = 86400000 and a save 90000000 ms ago, the age exceeds the
					// limit, so the file is STALE and null is returned. A negative age, meaning a
					// saved time in the future, is stale as well. A maxAgeMS of 0 or less turns
					// the check off.
					boolean isOld = maxAgeMS > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMS);
					if (isOld)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh playlist is built and handed to AudioService;
						// onHandleIntent then stores and broadcasts it.
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					// A cancelled but not failed load leaves the status at LOADING; onHandleIntent
					// then reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audioplayer_1604055762_d96c07bc64_PlaylistManager()
	{
		super("Audioplayer_1604055762_d96c07bc64_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers use this manager, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel intent is caught here on the main thread, so it takes effect while the worker
		// is still busy with an earlier intent. It is still passed to super and queued, but
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel work that is still running when the service is destroyed,
		// but don't interrupt the loader while it is saving the playlist.

		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// The loader is left alone during SAVING, so a save that has started is not cut short.
			if (loader.isRunning() || loader.isStarting())
				loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCEL;
		}

		if (expander != null && (expander.isRunning() || expander.isStarting()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoading is true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					// A cancellation seen after this call overrides the result: the playlist is
					// neither stored nor broadcast.
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// If cancelled while loading, report the cancellation instead of the result.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Once the playlist has loaded, update the UI:
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastNewPlaylist = new Intent();
							broadcastNewPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastNewPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastNewPlaylist.putExtra(EXTRA_FILENAME, filename);
							broadcastNewPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastNewPlaylist);
						}
					}
					else
					{
						// The status extra lets receivers tell a stale file from a missing or
						// unreadable one.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on the current playlist. Without a prior successful load it ends
				// in ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistid = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then ends in ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
						return;
					}
					else if (playlist != null)
					{
						// Read the string arrays (files, titles, etc.) from the given resource IDs.
						Resources res = getResources();
						if (res != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypeNames = null;
							// The expander is stored in the field before expanding, so
							// onStartCommand or onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypeNames = res.getStringArray(trackTypesResId);

								// Carry the playlist's settings over to the expanded playlist.
								expander.type = playlist.type;
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.imageName = playlist.imageName;

								expandedPlaylist = expander.
										expand(files, titles, descriptions, trackTypeNames).getPlaylist();
							}
						}
					}

					// If the expander was cancelled, that wins over any result expand returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// Tell listeners that the expanded playlist is now the current one.
							Intent broadcastExpandedPlaylist = new Intent();
							broadcastExpandedPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one, so later save and
							// expand requests act on it.
							setCurrentPlaylist(expandedPlaylist);
							broadcastExpandedPlaylist.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastExpandedPlaylist);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}
}
