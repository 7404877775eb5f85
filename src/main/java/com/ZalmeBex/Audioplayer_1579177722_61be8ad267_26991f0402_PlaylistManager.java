/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action, and each path
 * records a PlaylistStatus with setStatus, which also writes it to private SharedPreferences so
 * the static getStatus helpers can read it from any Context. A loaded or expanded playlist becomes
 * the static current playlist inside broadcastPlaylistIntent, and the expand and save actions work
 * from that shared value. Cancel requests are caught in onStartCommand on the main thread, where
 * they set flags that the worker path checks after loading and around expanding.
 */
package com.ZalmeBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579177722_61be8ad267_26991f0402_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by the static accessors; within this class it is
	 * written only through broadcastPlaylistIntent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile so that a CANCEL handled in onStartCommand on the main thread sees the loader the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Volatile for the same reason as the loader: onStartCommand and onDestroy cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set from the main thread by a CANCEL request; the load path checks it after loading and the
	 * expand path checks it before expanding.
	 */
	private volatile boolean cancelled;

	/* default constructor.  This class is managed by the OS. */
	public Audioplayer_1579177722_61be8ad267_26991f0402_PlaylistManager() {
		super("Audioplayer_1579177722_61be8ad267_26991f0402_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent for this service; the age extra of 0 turns off the staleness
	 * check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context callingContext, String fileName) {
		Intent i = new Intent("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.LOAD",
				null, callingContext, Audioplayer_1579177722_61be8ad267_26991f0402_PlaylistManager.class);
		i.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Common prefix shared by every action string this service accepts or broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.";
	}

	/**
	 * The IntentService delivers one intent at a time, so a new request starts only after the
	 * previous one has returned.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		/* onHandleIntent runs off the main UI thread.  It is therefore safe to run
		 * blocking IO calls from here (e.g., to load/save data.)
		 */

		/* Handle the PlaylistManager actions we may receive. */
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.ZalmeBex.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, which is one day; a value of 0 or
				// less skips the age check entirely.
				long maxAgeInMillis = intent.getLongExtra(
						"com.ZalmeBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				/* Make sure we're going to do something. */
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns null on every outcome except a successful read.
				Playlist pl = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation wins over the result: a cancel that arrives while the file is being
				// read still discards a playlist that was read.
				if ((cancelled) ||
						((playlistFile != null) && (playlistFile.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result is reported with whatever status loadPlaylist left, for example
				// STALE or NOT_FOUND.
				if (pl == null) {
					broadcastPlaylistNotLoaded(filename);
				} else {
					broadcastPlaylistLoaded(filename, pl);
				}
				return;
			} else if ("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.EXPAND".equals(action)) {
				/* Expand a playlist?  If so, run the expander. */
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared current playlist, so it needs an earlier
				// successful load or expand.
				Playlist pl = getCurrentPlaylist();

				/* If we don't have a playlist to expand, we can't very well expand it
				 * can we.
				 */
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that error broadcasts sent after pl has been replaced or nulled still
				// name the original playlist.
				String playlistId = pl.id;

				/* Get the resource ids and the file name from the intent extras. */
				int titlesResourceId = intent.getIntExtra(
						"com.ZalmeBex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int filesResourceId = intent.getIntExtra(
						"com.ZalmeBex.PlaylistManager.extra.FILES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra(
						"com.ZalmeBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra(
						"com.ZalmeBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.ZalmeBex.PlaylistManager.extra.FILENAME");
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then reports ERROR_SAVING with an error broadcast.
				boolean saveAfterExpanding =
						(!"".equals(filename)) &&
								(intent.getBooleanExtra(
										"com.ZalmeBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false));

				/* Load the array from the resources. */
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				// Only the flag is checked here; a cancel reports itself and ends the request.
				if (cancelled) {
					/* We don't even expand if we've been cancelled. */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					if (pl != null) {
						resources = getResources();
					}
				}

				if (resources != null) {
					// The expander takes the id and name, then the artist, album, artwork and base
					// URL, from the current playlist, and is kept in a field so that a cancel can
					// reach it.
					expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (expander != null) {
						files = resources.getStringArray(filesResourceId);
						titles = resources.getStringArray(titlesResourceId);
						descriptions = resources.getStringArray(descriptionsResourceId);
						trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.artist = pl.artist;
						expander.album = pl.album;
						expander.artwork = pl.artwork;
						expander.baseUrl = pl.baseUrl;
					}
					pl = expander.expand(files, titles, descriptions, trackTypes).build();
				} else {
					pl = null;
				}

				// The cancel check comes before the result is used, so a cancelled expansion never
				// replaces the current playlist or reaches AudioService.
				if ((expander != null) && (expander.isCancelled())) {
					/* Skip everything if we've been cancelled. */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (pl != null) {
					/* Replace the old one with the new one. */
					setStatus(PlaylistStatus.EXPANDED);
					// Called before broadcastPlaylistExpanded, which is what stores pl as current,
					// so this passes the expanded playlist itself.
					AudioService.onPlaylistExpanded(pl);
					broadcastPlaylistExpanded(pl);
					// Saving runs only after the broadcast, so the SAVING and then SAVED or
					// ERROR_SAVING statuses replace EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				} else {
					/* We can't save it if it couldn't be expanded first! */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.ZalmeBex.PlaylistManager.extra.FILENAME");
				// Saves the shared current playlist; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.CANCEL".equals(action)) {
				/* It is already handled in onStartCommand */
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; call it before broadcastError, which
	 * copies the status name into the broadcast.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus("STATUS", status);
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that a CANCEL or onDestroy can reach the loader while the save
		// runs.
		playlistFile = new Playlist.PlaylistLoader(pl);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus aStatus) {
		android.content.SharedPreferences prefs = getSharedPreferences(
				"com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager", MODE_PRIVATE);

		if (prefs == null) {
			return;
		}
		android.content.SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, aStatus.name());
		// commit writes synchronously, and every caller of setStatus runs on the worker thread
		// inside onHandleIntent.
		editor.commit();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field so that a CANCEL can flag this loader while open or read is in
		// progress.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile == null) {
			return pl;
		}

		try {
			// The time is taken before open, so the age is measured from the moment the load
			// began.
			final long startTime = System.currentTimeMillis();
			playlistFile.open(this, filename);
			// A cancelled open returns null without changing the status, leaving LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if ((playlistFile.isCancelled()) || (playlistFile.isFailed())) {
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			} else {
				// Example: a start of 100000 and a lastModified of 40000 give an age of 60000,
				// which is fresh under the one-day default; a lastModified later than the start
				// gives a negative age, which is also treated as stale.
				long fileAge = startTime - playlistFile.lastModified;
				if ((maxAgeMillis > 0) &&
						((fileAge < 0) || (fileAge > maxAgeMillis))) {
					/* The file is too old.  Signal that it is stale and return null. */
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				pl = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before the loaded broadcast makes the playlist
				// current.
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException fe) {
			pl = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			pl = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Sends the status that explains why no playlist was delivered, together with the requested
	 * filename.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(
				"com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS",
				status.name());
		localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
		
		/* Use local broadcast for intents of this sort. */
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		broadcastPlaylistIntent("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.broadcast.PLAYLIST_LOADED", filename, pl);
	}

	private void broadcastPlaylistExpanded(Playlist pl) {
		broadcastPlaylistIntent("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null, pl);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The status extra is always sent; filename and playlist id are added only when known, so
	 * receivers must allow either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Also makes pl the current playlist, so a playlist becomes current only when its broadcast is
	 * sent; a null pl sends nothing. Only the id travels in the intent, and receivers read the
	 * playlist itself through getCurrentPlaylist.
	 */
	private void broadcastPlaylistIntent(String action, String filename, Playlist pl) {
		if (pl != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(action);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(pl);
			if (filename != null) {
				localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.FILENAME", filename);
			}
			localIntent.putExtra("com.ZalmeBex.PlaylistManager.extra.PLAYLIST_ID", pl.id);

			/* Use local broadcast for intents of this sort. */
			broadcaster.sendBroadcast(localIntent);
		}
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component holding a ContextWrapper can poll
	 * it, and returns UNKNOWN if nothing is stored yet. The stored string is expected to be a
	 * PlaylistStatus constant name, which is what saveStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			/* If the status key exists, interpret it as a PlaylistStatus. */
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return ((s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return ((s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent because onStartCommand runs on the main
			// thread while the worker may still be busy with an earlier request. The intent is
			// still queued afterwards and does nothing there.
			if ("com.ZalmeBex.Audioplayer_1579177722_61be8ad267_26991f0402.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		/* Stop unfinished work before the service goes away.  A loader is left
		 * alone while the playlist is being saved.
		 */
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) &&
					((playlistFile.isReading()) || (playlistFile.isWriting()))) {
				playlistFile.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
			}
		}
		if ((expander != null) &&
				((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
