/*
 * Forwards download events for one AudioItem to the player: a finished download goes to
 * onItemDownloaded together with the item.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_d27e5a8372_b284c4a3a3$16 implements Downloader.DownloadListener {
		final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 player;

		final AudioItem item;

	Audioplayer_1579177723_d27e5a8372_b284c4a3a3$16(final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 audioplayer, final AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final FileResult fileResult) {
		player.onItemDownloaded(item, fileResult);
	}

	@Override
	public final void onDownloadStatus(final String s, final int i) {
		// Only codes -3 and -1 copy the text into statusMessage; other codes leave it unchanged.
		if(i == -3 || i == -1)
			player.statusMessage = s;
	}
}
