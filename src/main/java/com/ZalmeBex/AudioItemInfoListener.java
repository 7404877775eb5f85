/*
 * Fills the owner's info fields for one audio item from the fetched track info, using empty
 * strings when that info is null. It then refreshes the info view, prefetches tracks, removes
 * dialog 3 and shows dialog 2.
 */
package com.ZalmeBex;

final class AudioItemInfoListener implements InfoListener {

	final Audioplayer_1579177724_150876a097_4a0bd12b0a owner;
	final AudioItem audioItem;

	AudioItemInfoListener(final Audioplayer_1579177724_150876a097_4a0bd12b0a owner, final AudioItem item) {
		this.owner = owner;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.overrideTrackInfo();
		owner.infoMediaId = audioItem.mediaId;
		if (trackInfo != null) {
			owner.infoTitle = trackInfo.title;
			owner.infoAuthor = trackInfo.author;
			owner.infoDescription = trackInfo.description;
		} else {
			owner.infoTitle = "";
			owner.infoAuthor = "";
			owner.infoDescription = "";
		}
		owner.infoNotes = "";
		owner.infoFileName = audioItem.fileName;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.prefetchTracks();
		owner.showDialog(2);
	}

}
