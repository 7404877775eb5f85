package com.ZalmeBex;

final class Audioplayer_1579177723_d27e5a8372_b284c4a3a3$18 implements Runnable {
		final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 player;

		final AudioItem item;

	/**
	 * This handler sets up the same info dialog as the track-info listener, but with item fields
	 * only.
	 */
	Audioplayer_1579177723_d27e5a8372_b284c4a3a3$18(final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 audioplayer, final AudioItem audioitem) {
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1579177723_d27e5a8372_b284c4a3a3.access$5300(player);
		Audioplayer_1579177723_d27e5a8372_b284c4a3a3.access$5500(player);
		player.infoTitle = item.title;
		// Artist, album and year are always blank here, because no track info is available on this
		// path.
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoPath = item.path;
		Audioplayer_1579177723_d27e5a8372_b284c4a3a3.access$5100(player);
		player.infoDialogPending = true;
		player.showDialog(2);
	}
}
