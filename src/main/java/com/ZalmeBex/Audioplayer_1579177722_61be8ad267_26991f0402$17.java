/*
 * Fills the outer player's track fields when track info arrives for an AudioItem, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and genre come from the info or become empty strings when it is null.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_61be8ad267_26991f0402$17 implements InfoListener {
	final /* synthetic */ Audioplayer_1579177722_61be8ad267_26991f0402 outer;
	final /* synthetic */ AudioItem item;
	
	Audioplayer_1579177722_61be8ad267_26991f0402$17(Audioplayer_1579177722_61be8ad267_26991f0402 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

		@Override
		public final void onTrackInfo(TrackInfo inInfo) {
			outer.removeDialog(3);
			outer.overrideTrackInfo();
			outer.trackTitle = this.item.title;
			if (inInfo != null) {
			outer.trackArtist = inInfo.artist;
			outer.trackAlbum = inInfo.album;
			outer.trackGenre = inInfo.genre;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			// Cleared in both branches, since neither the info nor the item supplies a comment.
			outer.trackComment = "";
			outer.trackDescription = this.item.description;
			outer.updateTrackInfoView();
			// The flag is set before prefetchTracks runs, which reads the fields assigned above.
			outer.showingTrackInfo = true;
			outer.prefetchTracks();
			outer.showDialog(2);
		}
	}
