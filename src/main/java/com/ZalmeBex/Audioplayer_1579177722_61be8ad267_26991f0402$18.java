/*
 * Runnable that fills the outer player's track fields from the AudioItem alone: title and
 * description come from the item, artist, album, genre and comment are cleared, and dialog 3 then
 * gives way to dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_61be8ad267_26991f0402$18 implements java.lang.Runnable {
	final /* synthetic */ Audioplayer_1579177722_61be8ad267_26991f0402 outer;
	final /* synthetic */ AudioItem item;
	
	Audioplayer_1579177722_61be8ad267_26991f0402$18(
			Audioplayer_1579177722_61be8ad267_26991f0402 outer, final AudioItem item) {
						this.outer = outer;
						this.item = item;
	}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.overrideTrackInfo();
			// Unlike $17, prefetchTracks runs here before the fields are set and before
			// showingTrackInfo becomes true.
			outer.prefetchTracks();
			outer.trackTitle = this.item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackDescription = this.item.description;
			outer.updateTrackInfoView();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
