/*
 * Shows one audio item's details with blank text. It clears the owner's title, author, description
 * and notes, keeps the item's media id and file name, refreshes the view, and replaces dialog 3
 * with dialog 2.
 */
package com.ZalmeBex;

final class AudioItemRunnable implements Runnable {

	final Audioplayer_1579177724_150876a097_4a0bd12b0a owner;
	final AudioItem audioItem;

	AudioItemRunnable(final Audioplayer_1579177724_150876a097_4a0bd12b0a owner, final AudioItem item) {
		this.owner = owner;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.overrideTrackInfo();
		owner.prefetchTracks();
		owner.infoMediaId = audioItem.mediaId;
		owner.infoTitle = "";
		owner.infoAuthor = "";
		owner.infoDescription = "";
		owner.infoNotes = "";
		owner.infoFileName = audioItem.fileName;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
