package com.ZalmeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

	private final Resources resources = RuntimeEnvironment.getApplication().getResources();
	/**
	 * Read from resources so the tests follow the same tracks the activity expands.
	 */
	private final String[] urls = resources.getStringArray(R.array.track_files);
	private final String[] titles = resources.getStringArray(R.array.track_titles);
	private final String[] descriptions = resources.getStringArray(R.array.track_descriptions);
	private HttpServer server;
	/**
	 * The track name that the server answers with 500.
	 */
	private String failing = "";
	private ServiceRunner runner;
	private AudioPlayerActivity activity;

	/** Serves the placeholder tracks on the port the track URLs name, as the README's server does. */
	@Before
	public void setUp() throws IOException {
		// Fixed at 8089 because the track URLs in the resources name that port. If another server
		// holds the port, setUp fails to bind.
		server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		server.createContext("/", this::serve);
		server.start();
		// Both are static. Clearing them makes each test start like a fresh launch.
		PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		runner = new ServiceRunner();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The path without its leading slash names a file under stubs/audiobook, relative to the
		// working directory.
		String name = exchange.getRequestURI().getPath().substring(1);
		if (name.equals(failing)) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(Paths.get("stubs/audiobook", name));
		exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private ActivityController<AudioPlayerActivity> start() {
		ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
		activity = controller.get();
		runner.settle();
		return controller;
	}

	private RecyclerView grid() {
		return activity.findViewById(R.id.track_grid);
	}

	/** Taps a track: the wait dialog (3) shows until the track's answer removes it. */
	private void tap(int track) {
		grid().getChildAt(track).performClick();
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		runner.settle();
		assertNull(shadowOf(activity).getDialogById(3));
	}

	private void assertGridShowsEveryTrack() {
		RecyclerView grid = grid();
		int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
		assertEquals(titles.length, grid.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			TextView track = (TextView) grid.getChildAt(i);
			assertEquals(titles[i], track.getText().toString());
			// Child i sits in column i % columns. For example, with 3 columns on a 900-px grid,
			// child 4 starts at 300.
			assertEquals((i % columns) * (grid.getWidth() / columns), track.getLeft());
		}
		// Child number columns starts the second row, so it must sit below the first.
		assertTrue(grid.getChildAt(columns).getTop() > 0);
	}

	private String details(String artist, String album, String genre, String description) {
		return activity.getString(R.string.track_details, artist, album, genre, description);
	}

	private void assertInfoDialog(String title, String message) {
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}

	private static DataSource fileOf(String url) {
		// The cache file a download of url lands in. Metadata keyed to it is what the activity
		// reads.
		return DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(url));
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() {
		List<Intent> playlist = ServiceRunner.record(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
				PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		ActivityController<AudioPlayerActivity> first = start();
		assertGridShowsEveryTrack();
		assertTrue(activity.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());

		first.destroy();
		// Without this, the second start would reuse the playlist in memory instead of loading the
		// saved file.
		PlaylistManager.setCurrentPlaylist(null);
		start();

		assertGridShowsEveryTrack();
		List<String> actions = new ArrayList<>();
		for (Intent intent : playlist) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		// Expanded only on the first start; the second start loads what the first one saved.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), actions);
	}

	@Test
	public void tappingATrackShowsTheInfoReadFromItsFile() {
		ShadowMediaMetadataRetriever.addMetadata(fileOf(urls[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tom Reyes");
		ShadowMediaMetadataRetriever.addMetadata(fileOf(urls[0]), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Lights");
		ShadowMediaMetadataRetriever.addMetadata(fileOf(urls[0]), MediaMetadataRetriever.METADATA_KEY_GENRE, "Audiobook");
		start();

		tap(0);
		assertInfoDialog(titles[0], details("Tom Reyes", "Harbour Lights", "Audiobook", descriptions[0]));
		TextView info = activity.findViewById(R.id.track_info);
		assertEquals(activity.getString(R.string.track_info, titles[0], "Tom Reyes", "Harbour Lights"), info.getText().toString());

		// no tags: blanks
		tap(2);
		assertInfoDialog(titles[2], details("", "", "", descriptions[2]));
	}

	@Test
	public void unreadableTrackInfoShowsAToast() {
		ShadowMediaMetadataRetriever.addException(fileOf(urls[0]), new IllegalArgumentException("not audio"));
		start();

		tap(0);

		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Unreadable tags show no info dialog.
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndTheTracksOwnTitleAndDescription() {
		failing = "chapter01.mp3";
		start();

		tap(0);

		assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
		// The dialog still shows, with blank tags and the track's own title and description.
		assertInfoDialog(titles[0], details("", "", "", descriptions[0]));
	}

	@Test
	public void showingATracksInfoPrefetchesTheNextTrack() {
		start();
		// Recorded after start, so only the downloads caused by this tap are counted.
		List<Intent> downloaded = ServiceRunner.record("com.ZalmeBex.AudioCache.broadcast.DOWNLOADED");

		tap(3);

		// The tapped track first, then the one after it.
		assertEquals(2, downloaded.size());
		assertEquals(urls[4], downloaded.get(1).getStringExtra("com.ZalmeBex.extra.FROM_URI"));
		assertTrue(new File(AudioCacheMap.EMPTY.createPath(urls[4])).isFile());
	}
}
