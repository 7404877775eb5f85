package com.ZalmeBex;

/**
 * Shows the track dialog with only the item's own title and description, and blank tags.
 */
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
			Audioplayer_1579177722_61be8ad267_26991f0402.access$5300(outer);
			// Unlike $17, access$5500 runs here before the fields are set and before
			// showingTrackInfo becomes true.
			Audioplayer_1579177722_61be8ad267_26991f0402.access$5500(outer);
			outer.trackTitle = this.item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackDescription = this.item.description;
			Audioplayer_1579177722_61be8ad267_26991f0402.access$5100(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
