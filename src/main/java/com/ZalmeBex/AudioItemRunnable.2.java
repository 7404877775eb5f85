/*
 * Follows the same display path as AudioItemInfoListener but with no TrackInfo at all. Title and
 * description come from the item; artist, album, genre and comment are cleared, and dialog 3 is
 * replaced by dialog 2.
 */
package com.ZalmeBex;

final class AudioItemRunnable implements Runnable {

	final Audioplayer_1579177724_65f7bb2563_a227019548 player;

	final AudioItem item;

	AudioItemRunnable(Audioplayer_1579177724_65f7bb2563_a227019548 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);

		this.player.overrideTrackInfo();

		// Unlike AudioItemInfoListener, prefetchTracks runs here before the fields are filled.
		this.player.prefetchTracks();

		this.player.infoTitle = this.item.title;

		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";

		this.player.infoDescription = this.item.description;

		this.player.updateTrackInfoView();

		this.player.infoLoaded = true;

		this.player.showDialog(2);
	}
}
