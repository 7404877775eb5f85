/*
 * Shows the same info dialog as the track-info listener, but with only the item's title and path
 * and every other field blank; here prefetchTracks runs before the fields are set.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_d27e5a8372_b284c4a3a3$18 implements Runnable {
		final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 player;

		final AudioItem item;

	Audioplayer_1579177723_d27e5a8372_b284c4a3a3$18(final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 audioplayer, final AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.overrideTrackInfo();
		player.prefetchTracks();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateTrackInfoView();
		player.infoDialogPending = true;
		player.showDialog(2);
	}
}
