package com.ZalmeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's action and broadcast names. The names built from it below must match
	 * the service's exactly.
	 */
	private static final String CACHE = "com.ZalmeBex.AudioCache.";
	private static final String UPDATER_SAVED = "com.ZalmeBex.AudioCacheUpdater.broadcast.SAVED";
	/**
	 * Not real audio: these tests check bytes and statuses, not decoding. It is 21 bytes long.
	 */
	private static final byte[] TRACK = "ID3 placeholder audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds back the second half of slow.mp3. tearDown counts it down so a handler still waiting
	 * ends and the server can stop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceRunner runner;
	private List<Intent> broadcasts;
	private AudioCacheService service;
	private AudioCacheApi api;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port; url() reads the actual port back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A pool, so a slow.mp3 handler blocked on release does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		startProcess();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("broken.mp3")) {
			// Length -1 sends no body. The test expects the entry to end in ERROR with "500" in
			// its message.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		// page.html is served as text/html, which the service must reject as an audio download.
		exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.endsWith("slow.mp3")) {
				// half the body, then wait until the test lets the rest go
				exchange.sendResponseHeaders(200, 2 * TRACK.length);
				out.write(TRACK);
				out.flush();
				release.await();
			} else {
				exchange.sendResponseHeaders(200, TRACK.length);
			}
			out.write(TRACK);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** A new process: no registered caches, a new service bound by a new client. */
	private void startProcess() {
		// The registry is static and would otherwise carry caches from one test, or simulated
		// process, into the next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		runner = new ServiceRunner();
		broadcasts = ServiceRunner.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
				CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", UPDATER_SAVED);
		service = runner.service(AudioCacheService.class);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class));
		api = binder.getService();
	}

	private String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
				.putExtra("com.ZalmeBex.extra." + extra, value));
	}

	private void download(String url) {
		start("DOWNLOAD", "FROM_URI", url);
		runner.settle();
	}

	private void setCurrentFile(String name) {
		api.setCurrentFile(name);
		runner.settle();
	}

	/** Each broadcast as its action's last word, a status change with its status. */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// For example, "com.ZalmeBex.AudioCache.broadcast.STATUS_CHANGE" with status QUEUED
			// becomes "STATUS_CHANGE QUEUED".
			String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String status = intent.getStringExtra("com.ZalmeBex.extra.STATUS");
			events.add(status != null ? event + " " + status : event);
		}
		return events;
	}

	private String lastExtra(String extra) {
		// Throws when nothing has been recorded.
		return broadcasts.get(broadcasts.size() - 1).getStringExtra("com.ZalmeBex.extra." + extra);
	}

	/**
	 * The last broadcast with this action, or null if there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheFolder() throws IOException {
		String url = url("chapter01.mp3");
		download(url);

		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());
		File file = new File(api.getFilePath(url));
		assertEquals(new File(api.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		// Foreground is held only while a download runs, and is dropped when it ends.
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		download(url);
		// A repeat request is answered from the cache, with no new download.
		assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());

		download(url("page.html"));
		// The FILE extra carries the error, naming the bad content type or HTTP code.
		assertTrue(lastExtra("FILE").contains("text/html"));
		download(url("broken.mp3"));
		assertTrue(lastExtra("FILE").contains("500"));
		assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(url("page.html")).status);
		// A rejected body leaves no file behind.
		assertFalse(new File(api.getFilePath(url("page.html"))).exists());
		assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(url("broken.mp3")).status);
		// the request answered from the cache raised no foreground count for the failures to undo
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownloadAndKeepsNoFile() throws InterruptedException {
		String url = url("slow.mp3");
		start("DOWNLOAD", "FROM_URI", url);
		// Only delivers the start, so the slow download is still running when the cancel comes.
		runner.deliver();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = null;
		// Polls for up to 10 s, idling the main looper so notification updates posted to it are
		// applied.
		for (long end = System.currentTimeMillis() + 10000; progress == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
				progress = shown;
			}
		}
		assertEquals(api.getFileName(url), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Equals the Content-Length slow.mp3 declared: 2 × 21 = 42.
		assertEquals(2 * TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		service.cancelDownload(url);
		runner.deliver();
		// The server is released only after the cancel is in, so the download cannot finish first.
		release.countDown();
		runner.settle();

		assertEquals("STATUS_CHANGE CANCELLED", events().get(events().size() - 1));
		// A cancelled download keeps no partial file.
		assertFalse(new File(api.getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		String url = url("chapter01.mp3");
		download(url);
		String path = api.getFilePath(url);
		broadcasts.clear();

		start("DELETE", "FROM_URI", url);
		runner.settle();

		assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), events());
		assertEquals(path, lastExtra("TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(api.hasDownloadedFile(url));
	}

	@Test
	public void aFullCachePushesOutItsOldestEntryAndItsFile() {
		String url = url("chapter01.mp3");
		download(url);
		String path = api.getFilePath(url);

		// getDefaultCacheSize new entries fill the cache, so the oldest one, url, must be pushed
		// out.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			api.setStatus("http://localhost/other" + i + ".mp3", CacheItem.CacheStatus.READY);
		}
		runner.settle();

		assertFalse(api.isInCache(url));
		assertFalse(new File(path).exists());
		assertEquals(path, last(CACHE + "broadcast.DELETED").getStringExtra("com.ZalmeBex.extra.TO_PATH"));
	}

	@Test
	public void theCurrentFileIsSavedAndLoadsBackInANewProcess() {
		String kept = "http://localhost/before-any-file.mp3";
		// Set while no file is current; setCurrentFile must keep it rather than drop it.
		api.setStatus(kept, CacheItem.CacheStatus.READY);
		setCurrentFile("books.cache");
		assertTrue(api.isInCache(kept));

		// With a null filename the current file is saved, as the FILENAME extra then shows.
		start("SAVE_CACHE", "FILENAME", null);
		runner.settle();
		assertEquals("SAVED", events().get(events().size() - 1));
		assertEquals("books.cache", lastExtra("FILENAME"));

		runner.destroy(AudioCacheService.class);
		startProcess();
		// The new process starts empty, so the entry can only come back from the file.
		assertFalse(api.isInCache(kept));
		api.setCurrentFile("books.cache");
		// a change made while the file loads wins over the file's entry
		api.setStatus(kept, CacheItem.CacheStatus.QUEUED);
		runner.settle();

		// The file's READY entry is not broadcast as a status change; only the live QUEUED change
		// is.
		assertEquals(List.of("STATUS_CHANGE QUEUED", "LOADED"), events());
		assertEquals(CacheItem.CacheStatus.QUEUED, api.getItem(kept).status);
	}

	@Test
	public void switchingFilesSavesTheOldOneAndRequestLoadMergesIt() {
		String older = "http://localhost/older.mp3";
		String newer = "http://localhost/newer.mp3";
		setCurrentFile("old.cache");
		api.setStatus(older, CacheItem.CacheStatus.READY);

		setCurrentFile("new.cache");
		assertTrue(events().contains("SAVED"));
		assertTrue(app.getFileStreamPath("old.cache").exists());
		// The new file's map starts without the old file's entries.
		assertFalse(api.isInCache(older));

		api.setStatus(newer, CacheItem.CacheStatus.READY);
		runner.settle();
		broadcasts.clear();
		api.requestLoad("old.cache");
		runner.settle();

		assertEquals(List.of("LOADED", "SAVED"), events());
		assertTrue(api.isInCache(older));
		assertTrue(api.isInCache(newer));
		// requestLoad merges the file into the current map and then deletes it.
		assertFalse(app.getFileStreamPath("old.cache").exists());

		api.requestLoad("old.cache");
		// A second request for a file already merged starts no service work.
		assertEquals(null, shadowOf(app).peekNextStartedService());

		// the merged entries are on disk, though the process ends without onDestroy's save
		startProcess();
		setCurrentFile("new.cache");
		assertTrue(api.isInCache(older));
		assertTrue(api.isInCache(newer));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() {
		String url = url("chapter02.mp3");
		setCurrentFile("first.cache");
		start("DOWNLOAD", "FROM_URI", url);
		runner.deliver();
		// The path is taken while the download runs, before the switch.
		String path = api.getFilePath(url);
		setCurrentFile("second.cache");

		// A download that ends after a switch is recorded in the file it began under, through the
		// updater's SAVED broadcast.
		Intent saved = last(UPDATER_SAVED);
		assertEquals(url, saved.getStringExtra("com.ZalmeBex.extra.KEY"));
		assertEquals(path, saved.getStringExtra("com.ZalmeBex.extra.PATH"));
		assertTrue(events().contains("DOWNLOADED"));
		// The entry belongs to first.cache, not to the now current file.
		assertFalse(api.isInCache(url));

		runner.destroy(AudioCacheService.class);
		startProcess();
		setCurrentFile("first.cache");
		assertTrue(api.hasDownloadedFile(url));
	}

	@Test
	public void theBoundApiReflectsTheMap() {
		String url = url("chapter03.mp3");
		download(url);
		broadcasts.clear();

		CacheItem item = api.getItem(url);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertTrue(api.isInCache(url));
		assertTrue(api.hasDownloadedFile(url));
		assertEquals(item.path, api.getFilePath(url));
		assertEquals(new File(item.path).getName(), api.getFileName(url));
		assertTrue(item.path.startsWith(api.getCacheDirectory()));

		api.setProgressAndStatus(url, 40, CacheItem.CacheStatus.DOWNLOADING);
		assertEquals(40, api.getItem(url).progress);
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, api.getItem(url).status);
		api.setStatus(url, CacheItem.CacheStatus.READY);
		runner.settle();
		assertEquals(List.of("STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE READY"), events());

		String absent = "http://localhost/absent.mp3";
		assertFalse(api.isInCache(absent));
		assertFalse(api.hasDownloadedFile(absent));
		// An unknown URL gives an empty path, not null.
		assertEquals("", api.getFilePath(absent));
	}
}
