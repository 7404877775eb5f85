/*
 * Info listener bound to one audio item. When info arrives, it closes dialog 3 and stops the info
 * progress. It then fills the outer activity's info fields from the item and the TrackInfo, using
 * empty strings when the info is null, marks them ready and shows dialog 2.
 */
package com.ZalmeBex;

final class InfoCallback implements InfoListener {
 
	final Audioplayer_1579177725_784766ea24_aa6756ab97 outer;
	final AudioItem item;
	
	InfoCallback(Audioplayer_1579177725_784766ea24_aa6756ab97 aOuter, AudioItem anItem) {
		outer = aOuter;
		item = anItem;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo aTrackInfo) {
		outer.removeDialog(3);
		outer.stopInfoProgress();
		outer.infoName = item.name;
		if (aTrackInfo != null) {
			outer.infoArtist = aTrackInfo.artist;
			outer.infoAlbum = aTrackInfo.album;
			outer.infoGenre = aTrackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is blanked even when info is present, because TrackInfo supplies no comment
		// here.
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateInfoFields();
		outer.infoReady = true;
		outer.resetInfoDialog();
		outer.showDialog(2);
	}
};
