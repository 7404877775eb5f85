/*
 * Fills the activity's track-info fields from the item and the fetched TrackInfo, then swaps
 * dialog 3 for dialog 2. When info is null, artist, album and genre are set to empty strings
 * rather than left at earlier values.
 */
package com.ZalmeBex;

final class AudioPlayerActivity$17 implements InfoListener {
	
	final AudioPlayerActivity activity;
	final AudioItem item;
	

	AudioPlayerActivity$17(AudioPlayerActivity activity,
			AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.overrideTrackInfo();
		activity.infoTitle = item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is cleared on both paths, so nothing from a previous track remains in
		// it.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.prefetchTracks();
    	activity.showDialog(2);


	}
}
