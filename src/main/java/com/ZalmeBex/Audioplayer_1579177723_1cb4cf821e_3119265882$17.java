/*
 * Handles a track-info result for one AudioItem: it removes dialog 3, fills the activity's info
 * fields from the item and the result, refreshes the info view, marks the dialog as pending,
 * prefetches tracks and then shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_1cb4cf821e_3119265882$17
implements InfoListener {

	final Audioplayer_1579177723_1cb4cf821e_3119265882 outer;
	final AudioItem item;

	Audioplayer_1579177723_1cb4cf821e_3119265882$17(Audioplayer_1579177723_1cb4cf821e_3119265882 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.overrideTrackInfo();
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and comment left empty.
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoComment = trackinfo.comment;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
		}
		outer.infoDescription = "";
		outer.infoFileName = item.fileName;
		outer.updateTrackInfoView();
		outer.infoDialogPending = true;
		outer.prefetchTracks();
		outer.showDialog(2);
	}
}
