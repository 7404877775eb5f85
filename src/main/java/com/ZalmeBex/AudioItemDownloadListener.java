/*
 * Forwards the result of one audio item's download to the owning player. When the status code is
 * -3 or -1, it also stores the URL in the owner's failedUrl field.
 */
package com.ZalmeBex;

final class AudioItemDownloadListener implements Downloader.DownloadListener {

	final Audioplayer_1579177724_150876a097_4a0bd12b0a owner;
	final AudioItem audioItem;

	AudioItemDownloadListener(final Audioplayer_1579177724_150876a097_4a0bd12b0a owner, final AudioItem item) {
		this.owner = owner;
		audioItem = item;
	}

	@Override
	public final void onComplete(final FileResult fileResult) {
		owner.onItemDownloaded(audioItem, fileResult);
	}

	@Override
	public final void onStatus(String urlString, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.failedUrl = urlString;
		}
	}

}
