package com.ZalmeBex;

/**
 * Shows dialog 2 for an item with only its title and description, clearing the other info fields.
 */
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

		Audioplayer_1579177724_65f7bb2563_a227019548.access$5300(this.player);

		// Unlike AudioItemInfoListener, access$5500 runs here before the fields are filled.
		Audioplayer_1579177724_65f7bb2563_a227019548.access$5500(this.player);

		this.player.infoTitle = this.item.title;

		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";

		this.player.infoDescription = this.item.description;

		Audioplayer_1579177724_65f7bb2563_a227019548.access$5100(this.player);

		this.player.infoLoaded = true;

		this.player.showDialog(2);
	}
}
