/*
 * Hands a finished download for one AudioItem back to the player, and stores the failing host on
 * the player for error codes -1 and -3 only.
 */
package com.ZalmeBex;

final class AudioItemDownloadListener implements Downloader.DownloadListener {

	final Audioplayer_1579177724_65f7bb2563_a227019548 player;

	final AudioItem item;

	AudioItemDownloadListener(Audioplayer_1579177724_65f7bb2563_a227019548 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onError(String host, int error) {
		// only error codes -1 and -3 are remembered
		if (error == -1 || error == -3) {
			player.errorHost = host;
		}
	}

	@Override
	public final void onFileResult(FileResult fileResult) {
		this.player.onItemDownloaded(this.item, fileResult);
	}
}
