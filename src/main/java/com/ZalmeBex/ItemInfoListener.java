/*
 * Receives looked-up track info for one audio item and opens the owning activity's info dialog
 * with it. Before that, it removes dialog 3 and clears the pending info request. Title and file
 * name always come from the item.
 */
package com.ZalmeBex;

final class ItemInfoListener implements InfoListener {
	final AudioplayerActivity owner;
	private final AudioItem item;

	ItemInfoListener(final AudioplayerActivity owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.clearInfoRequest();
		final AudioplayerActivity owner = this.owner;
		final String title = this.item.title;
		owner.infoTitle = title;
		// A null result still opens the dialog; artist, album and year are set to empty strings,
		// which replace any values left from an earlier track.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoFile = this.item.fileName;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
