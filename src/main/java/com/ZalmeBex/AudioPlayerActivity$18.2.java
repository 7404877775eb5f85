/*
 * Shows track info built only from the item: title and description come from it, and the other
 * fields are blanked. Dialog 3 is closed first, and dialog 2 is opened only after the view is
 * updated.
 */
package com.ZalmeBex;

final class AudioPlayerActivity$18 implements Runnable {
	
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$18(AudioPlayerActivity activity,
			AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.overrideTrackInfo();
		activity.prefetchTracks();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
    	activity.showDialog(2);
	
	}
}
