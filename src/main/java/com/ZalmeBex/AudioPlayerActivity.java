/*
 * Shows the playlist's tracks in a two-column grid, and starts by asking PlaylistManager to load
 * the playlist file. The playlist receiver handles the answer: NOT_LOADED makes it build a
 * playlist from string resources and start the expand request, and LOADED or EXPANDED copies the
 * current playlist's tracks into the grid. A tap records the track, shows progress dialog 3 and
 * hands the URL to the Downloader; onItemDownloaded then reads the file's TrackInfo on a
 * background thread. The info fields feed both dialog 2 and the track info line.
 */
package com.ZalmeBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player, and the app's start: shows the playlist's tracks in a grid, fetches a tapped track
 * through the audio cache and shows its information. The first start expands the playlist from
 * the app's resources and saves it; later starts load the saved file.
 */
public class AudioPlayerActivity extends Activity {

	static final String PLAYLIST_FILE = "audiobook.playlist";
	/**
	 * Every playlist action and broadcast name is this prefix plus a suffix, so the filter, the
	 * comparison in the receiver and the expand intent must all build their names from it.
	 */
	private static final String PLAYLIST = PlaylistManager.getActionPrefix();
	private static final String PLAYLIST_EXTRA = "com.ZalmeBex.PlaylistManager.extra.";

	/**
	 * Shown once as a toast by onItemDownloaded and then cleared, so a later failure without a
	 * message does not repeat it.
	 */
	String downloadError;
	/**
	 * Read when dialog 2 is created and by updateTrackInfoView; dialogs are kept by id, so
	 * overrideTrackInfo must run before changed values can show in dialog 2.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;

	private final List<AudioItem> tracks = new ArrayList<>();
	/**
	 * -1 until the first tap, so prefetchTracks at that point would ask for index 0.
	 */
	private int currentTrack = -1;
	private Downloader downloader;
	private TextView trackInfoView;

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			view.setGravity(Gravity.CENTER);
			view.setPadding(16, 48, 16, 48);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			((TextView) holder.itemView).setText(tracks.get(position).title);
			// The lambda captures the position given at bind time, so a click reports the row as
			// it was bound.
			holder.itemView.setOnClickListener(view -> onTrackClicked(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action in the filter, LOADED or EXPANDED, means the current playlist is
			// ready to show.
			if ((PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				// Clearing first stops a second LOADED or EXPANDED from adding the tracks twice.
				tracks.clear();
				tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
				trackAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		trackInfoView = findViewById(R.id.track_info);
		RecyclerView trackGrid = findViewById(R.id.track_grid);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackGrid.setAdapter(trackAdapter);
		// The Downloader registers its own receiver when it is built, so it has to be released in
		// onDestroy.
		downloader = new Downloader(this);
		IntentFilter filter = new IntentFilter(PLAYLIST + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PLAYLIST + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started only after the receiver is registered, so the load's answer cannot arrive
		// unheard.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		downloader.release();
		super.onDestroy();
	}

	private void expandPlaylist() {
		Playlist playlist = new Playlist();
		playlist.id = getString(R.string.playlist_id);
		playlist.name = getString(R.string.playlist_name);
		playlist.author = getString(R.string.playlist_author);
		playlist.narrator = getString(R.string.playlist_narrator);
		playlist.description = getString(R.string.playlist_description);
		// Made current before the expand request starts, because that request expands the current
		// playlist.
		PlaylistManager.setCurrentPlaylist(playlist);
		startService(createExpandIntent(this));
	}

	/** Expands the current playlist with the app's track arrays and saves it to the playlist file. */
	static Intent createExpandIntent(Context context) {
		return new Intent(PLAYLIST + "action.EXPAND", null, context, PlaylistManager.class)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void onTrackClicked(int position) {
		currentTrack = position;
		AudioItem item = tracks.get(position);
		// The progress dialog opens before the download starts, because the cache may answer
		// quickly.
		showDialog(3);
		downloader.download(item.url, new AudioPlayerActivity$16(this, item));
	}

	/**
	 * With a file, reads its track info off the UI thread; without one, shows the download's error
	 * and the item's own title and description.
	 */
	void onItemDownloaded(final AudioItem item, FileResult result) {
		// A null file means the Downloader failed: it reports onDownloadError first, which can set
		// downloadError, and then delivers an empty result.
		if (result.file == null) {
			if (downloadError != null) {
				Toast.makeText(this, downloadError, Toast.LENGTH_LONG).show();
				downloadError = null;
			}
			runOnUiThread(new AudioPlayerActivity$18(this, item));
			return;
		}
		new AsyncTask<File, Void, TrackInfo>() {
			@Override
			protected TrackInfo doInBackground(File... files) {
				// A RuntimeException becomes null, so onPostExecute takes the fallback branch and
				// the task does not fail.
				try {
					return TrackInfo.read(files[0]);
				} catch (RuntimeException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(TrackInfo info) {
				if (info != null) {
					new AudioPlayerActivity$17(AudioPlayerActivity.this, item).onTrackInfo(info);
				} else {
					new AudioPlayerActivity$19(AudioPlayerActivity.this).run();
				}
			}
		}.execute(result.file);
	}

	/** Drops the last track's info dialog, so the next one is made with the fields set next. */
	void overrideTrackInfo() {
		removeDialog(2);
	}

	void updateTrackInfoView() {
		trackInfoView.setText(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum));
	}

	/** Asks the audio cache to download the track after the current one. */
	void prefetchTracks() {
		// Guards the end of the list: with 5 tracks and track 4 current, 5 < 5 is false, so
		// nothing is prefetched.
		if (currentTrack + 1 < tracks.size()) {
			startService(Downloader.downloadIntent(this, tracks.get(currentTrack + 1).url));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Filled from the info fields at creation time and then reused, so values set later show
		// only after removeDialog(2).
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(getString(R.string.track_details, infoArtist, infoAlbum, infoGenre, infoDescription))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.fetching_track));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
