/*
 * When track info for an AudioItem arrives, removes dialog 3, fills the player's info fields,
 * prefetches tracks and shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_d27e5a8372_b284c4a3a3$17 implements InfoListener {
		final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 player;

		final AudioItem item;

	Audioplayer_1579177723_d27e5a8372_b284c4a3a3$17(final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 audioplayer, final AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		player.removeDialog(3);
		player.overrideTrackInfo();
		player.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the dialog still shows the item's
		// title and path.
		if(trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateTrackInfoView();
		// Marked pending before showDialog so the dialog finds the fields already set.
		player.infoDialogPending = true;
		player.prefetchTracks();
		player.showDialog(2);
	}
}
