/*
 * Fills the player's track-info fields from the fetched TrackInfo and the item, using empty
 * strings when info is null. It then refreshes the view, marks info as loaded, prefetches tracks
 * and swaps dialog 3 for dialog 2.
 */
package com.ZalmeBex;

final class AudioItemInfoListener implements InfoListener {

	final Audioplayer_1579177724_65f7bb2563_a227019548 player;
	
	final AudioItem item;

	AudioItemInfoListener(Audioplayer_1579177724_65f7bb2563_a227019548 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.player.removeDialog(3);

		this.player.overrideTrackInfo();

		this.player.infoTitle = this.item.title;

		if (info != null) {
			this.player.infoArtist = info.artist;
			this.player.infoAlbum = info.album;
			this.player.infoGenre = info.genre;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		// The comment is cleared even when info is present, since TrackInfo supplies none here.
		this.player.infoComment = "";

		this.player.infoDescription = this.item.description;

		this.player.updateTrackInfoView();

		this.player.infoLoaded = true;

		this.player.prefetchTracks();

		this.player.showDialog(2);
	}
}
