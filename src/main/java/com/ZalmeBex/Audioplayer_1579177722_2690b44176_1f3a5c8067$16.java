/*
 * Relays download events to the outer player: completion hands this item and its file result to
 * onItemDownloaded, while progress reports only record a url.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_2690b44176_1f3a5c8067$16 implements Downloader.DownloadListener {
	final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer;
	final AudioItem audioItem;

	Audioplayer_1579177722_2690b44176_1f3a5c8067$16(
		final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer,
		final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onComplete(FileResult fileResult) {
		this.outer.onItemDownloaded(audioItem, fileResult);
	}

	@Override
	public final void onProgress(String url, int code) {
		// remember the url reported with status -3 or -1
		if (code == -3 || code == -1) {
			// Each later -3 or -1 report overwrites this, so only the most recent such url is
			// kept; other codes leave it untouched.
			outer.failedUrl = url;
		}
	}
}
