/*
 * Tests PlaylistManager as a started service under Robolectric. Each request goes through
 * app.startService, and ServiceRunner then runs it to completion. The local broadcasts of the five
 * playlist actions are recorded in order of arrival. Each test then checks that order, the STATUS
 * and other extras, the manager's current playlist, AudioService.playlist, the file written and
 * the status read back from preferences. expandAndSave is the common starting point: it builds a
 * playlist file that the load, corruption and cancel tests then reuse.
 */
package com.ZalmeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = PlaylistManager.getActionPrefix();
	/**
	 * Extra keys use this fixed prefix, while action names are built from getActionPrefix().
	 */
	private static final String EXTRA = "com.ZalmeBex.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	private static final String FILE = AudioPlayerActivity.PLAYLIST_FILE;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceRunner runner;
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		runner = new ServiceRunner();
		// Each test gets a fresh ServiceRunner, and so a fresh LocalBroadcastManager, before this
		// receiver is registered. The list fills only while the main looper is idled inside
		// settle.
		broadcasts = ServiceRunner.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
		// Both playlists are static, so they are cleared here to stop one test's playlist from
		// reaching the next.
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
	}

	/**
	 * startService only queues the intent under Robolectric. settle delivers it, waits for the
	 * service's work and its broadcasts, then destroys a self-stopped service, so assertions after
	 * run see the finished result.
	 */
	private void run(Intent intent) {
		app.startService(intent);
		runner.settle();
	}

	private Intent intent(String action) {
		// Builds a bare request with none of the factory methods' extras, so tests can send a
		// missing or empty FILENAME.
		return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class);
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private String status(int index) {
		return broadcasts.get(index).getStringExtra(EXTRA + "STATUS");
	}

	private static Playlist header() {
		Playlist playlist = new Playlist();
		playlist.id = "book";
		playlist.name = "Book";
		playlist.author = "Author";
		playlist.narrator = "Narrator";
		playlist.description = "About the book";
		return playlist;
	}

	/** The player's EXPAND request, saved to its playlist file. */
	private void expandAndSave() {
		PlaylistManager.setCurrentPlaylist(header());
		run(AudioPlayerActivity.createExpandIntent(app));
	}

	private static void assertSameTracks(Playlist expected, Playlist actual) {
		assertEquals(expected.tracks.size(), actual.tracks.size());
		for (int i = 0; i < expected.tracks.size(); i++) {
			AudioItem e = expected.tracks.get(i);
			AudioItem a = actual.tracks.get(i);
			assertEquals(e.url + e.title + e.description + e.type, a.url + a.title + a.description + a.type);
		}
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
		expandAndSave();

		assertEquals(List.of(EXPANDED, SAVED), actions());
		assertEquals("book", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, expanded.tracks.size());
		// Only the last track is compared against the three resource arrays. With 12 titles, that
		// means track 11 against element 11 of each array.
		AudioItem last = expanded.tracks.get(titles.length - 1);
		assertEquals(titles[titles.length - 1], last.title);
		assertEquals(app.getResources().getStringArray(R.array.track_files)[titles.length - 1], last.url);
		assertEquals(app.getResources().getStringArray(R.array.track_descriptions)[titles.length - 1], last.description);
		assertEquals("audio/mpeg", last.type);
		assertSame(expanded, AudioService.playlist);
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReadsTheSavedPlaylistBack() {
		expandAndSave();
		Playlist saved = PlaylistManager.getCurrentPlaylist();
		// Clearing the playlist and the recorded broadcasts makes the following checks see only
		// what the load rebuilds from the file.
		PlaylistManager.setCurrentPlaylist(null);
		broadcasts.clear();

		run(PlaylistManager.createLoadIntent(app, FILE));

		assertEquals(List.of(LOADED), actions());
		assertEquals("book", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Book|Author|Narrator|About the book",
				loaded.name + "|" + loaded.author + "|" + loaded.narrator + "|" + loaded.description);
		assertSameTracks(saved, loaded);
		assertEquals(loaded, AudioService.playlist);
		// A successful load leaves FRESH as the stored status, replacing SAVED.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void staleMissingOrCorruptFilesAreNotLoaded() throws Exception {
		expandAndSave();
		File file = app.getFileStreamPath(FILE);
		broadcasts.clear();

		// without a max age the default is one day
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		// A raw LOAD carrying only FILENAME, so no max age is given.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		run(PlaylistManager.createLoadIntent(app, "missing.playlist"));
		// still valid JSON: only the checksum tells
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("About the book", "About the boot"));
		run(PlaylistManager.createLoadIntent(app, FILE));

		// Each of the three failed loads sends one NOT_LOADED, in the order run, and their STATUS
		// extras tell them apart.
		assertEquals(List.of(NOT_LOADED, NOT_LOADED, NOT_LOADED), actions());
		assertEquals("STALE", status(0));
		assertEquals("NOT_FOUND", status(1));
		assertEquals("ERROR_LOADING", status(2));
		assertFalse(PlaylistManager.isLoading(app));
	}

	@Test
	public void saveWritesTheCurrentPlaylistToAFileThatLoadsBack() {
		Playlist playlist = header();
		playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "First", "audio/mpeg"));
		PlaylistManager.setCurrentPlaylist(playlist);

		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "own.playlist"));
		run(PlaylistManager.createLoadIntent(app, "own.playlist"));

		assertEquals(List.of(SAVED, LOADED), actions());
		assertEquals("own.playlist", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertSameTracks(playlist, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		// A named pipe holds the load open until the test has cancelled it: while the write end is
		// open the loader cannot reach the end of the file, so the content goes in before the CANCEL.
		File pipe = app.getFileStreamPath("slow.playlist");
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		expandAndSave();
		byte[] content = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
		broadcasts.clear();
		AudioService.playlist = null;

		app.startService(PlaylistManager.createLoadIntent(app, "slow.playlist"));
		// Only deliver is called, not settle. Opening the FIFO's write end below blocks until the
		// loader opens it for reading, and settle would wait for a load that cannot yet end.
		runner.deliver();
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write(content);
			assertTrue(PlaylistManager.isLoading(app));
			app.startService(intent("CANCEL"));
			runner.deliver();
		}
		// The write end closed above, so the loader can reach end of file before settle waits for
		// it.
		runner.settle();

		assertEquals(List.of(ERROR), actions());
		assertEquals("CANCELLED_LOADING", status(0));
		// Cancellation must leave the service's playlist untouched, even though the full content
		// had been written.
		assertNull(AudioService.playlist);
		assertFalse(PlaylistManager.isLoading(app));
	}

	@Test
	public void statusChecksFollowTheLastStatus() {
		// Before any status has been stored, readStatus gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
		String[] states = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		// Each entry gives isLoading, isExpanding and isSaving for the state at the same index.
		// EXPANDING counts as all three, and SAVED as none.
		String[] expected = {"true false false", "true true true", "false false true", "false false false"};
		for (int i = 0; i < states.length; i++) {
			// The STATUS value is written straight into the manager's preferences. commit is
			// synchronous, so the checks on the next line see it.
			app.getSharedPreferences("com.ZalmeBex.Audioplayer_1579177721_8a66fb25e5_3903355d00.PlaylistManager", 0)
					.edit().putString("STATUS", states[i]).commit();
			assertEquals(expected[i], PlaylistManager.isLoading(app) + " " + PlaylistManager.isExpanding(app)
					+ " " + PlaylistManager.isSaving(app));
		}
	}

	@Test
	public void badRequestsReportTheirErrors() {
		// An empty FILENAME fails as ERROR_LOADING.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		// setUp cleared the current playlist, so there is nothing to expand.
		run(intent("EXPAND"));
		// A filename without a current playlist fails as ERROR_SAVING.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
		PlaylistManager.setCurrentPlaylist(header());
		// A playlist without a filename also fails as ERROR_SAVING.
		run(intent("SAVE"));

		assertEquals(List.of(ERROR, ERROR, ERROR, ERROR), actions());
		assertEquals("ERROR_LOADING", status(0));
		assertEquals("ERROR_EXPANDING", status(1));
		assertEquals("ERROR_SAVING", status(2));
		assertEquals("ERROR_SAVING", status(3));
	}
}
