/*
 * Opens the track info dialog for one audio item with only its title and file name filled in.
 * Before that, it removes dialog 3 and clears the pending info request. Artist, album, year and
 * comment are set to empty strings.
 */
package com.ZalmeBex;

final class ShowTrackDialogRunnable implements Runnable {
	final AudioplayerActivity owner;
	private final AudioItem item;

	ShowTrackDialogRunnable(final AudioplayerActivity owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearInfoRequest();
		this.owner.prepareInfoDialog();
		final AudioplayerActivity owner = this.owner;
		final String title = this.item.title;
		owner.infoTitle = title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoFile = this.item.fileName;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
