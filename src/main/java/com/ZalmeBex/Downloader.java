package com.ZalmeBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches a track through AudioCacheService: asks it to DOWNLOAD the URL and waits for its answer,
 * DOWNLOADED or ALREADY_IN_CACHE with the file's path, or ERROR. The listener hears
 * onDownloadError on a failure, and onDownloaded last in every case: with the file, or with none
 * after a failure. One download at a time: a new one takes over from the one before. The cache's
 * ERROR names no URL, so an ERROR while a download waits is taken as that download's.
 */
final class Downloader {

	/** The cache reported an error: the server's, or a refused type. */
	static final int ERROR_DOWNLOAD_FAILED = -1;
	/** AudioCacheService could not be started. */
	static final int ERROR_SERVICE_UNAVAILABLE = -2;
	/** The cache answered with a path where there is no file. */
	static final int ERROR_FILE_MISSING = -3;

	interface DownloadListener {
		void onDownloaded(FileResult result);

		void onDownloadError(String error, int status);
	}

	private static final String BROADCAST = "com.ZalmeBex.AudioCache.broadcast.";

	private final Context context;
	private String url;
	private DownloadListener listener;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no download waiting, or after release, answers are ignored.
			if (listener == null) {
				return;
			}
			if ((BROADCAST + "ERROR").equals(intent.getAction())) {
				String message = intent.getStringExtra("com.ZalmeBex.extra.ERROR_MESSAGE");
				// Taken as the waiting download's failure whatever URL caused it. Without a
				// message, the FILE extra is shown instead.
				fail(message != null ? message : intent.getStringExtra("com.ZalmeBex.extra.FILE"), ERROR_DOWNLOAD_FAILED);
			} else if (url.equals(intent.getStringExtra("com.ZalmeBex.extra.FROM_URI"))) {
				File file = new File(intent.getStringExtra("com.ZalmeBex.extra.TO_PATH"));
				if (file.isFile()) {
					finish(file);
				} else {
					fail(file.getPath(), ERROR_FILE_MISSING);
				}
			}
		}
	};

	Downloader(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/** The request that asks AudioCacheService to download a URL into the cache. */
	static Intent downloadIntent(Context context, String url) {
		return new Intent("com.ZalmeBex.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
				.putExtra("com.ZalmeBex.extra.FROM_URI", url);
	}

	void download(String url, DownloadListener listener) {
		this.url = url;
		this.listener = listener;
		// startService returns null when the service cannot be found, and the listener then hears
		// the failure before download returns.
		if (context.startService(downloadIntent(context, url)) == null) {
			fail(url, ERROR_SERVICE_UNAVAILABLE);
		}
	}

	void release() {
		listener = null;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private void fail(String error, int status) {
		DownloadListener failed = listener;
		// The listener is cleared before it is called, so a second answer is ignored and a
		// download started from the callback keeps its own listener.
		listener = null;
		failed.onDownloadError(error, status);
		failed.onDownloaded(new FileResult(null));
	}

	private void finish(File file) {
		DownloadListener done = listener;
		listener = null;
		done.onDownloaded(new FileResult(file));
	}
}
