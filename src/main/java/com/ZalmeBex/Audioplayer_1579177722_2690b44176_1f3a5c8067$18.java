/*
 * Fills the outer player's track details for one item with no lookup data, leaving artist, album,
 * art url and comment empty, then marks info loaded and shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_2690b44176_1f3a5c8067$18 implements Runnable {
	final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer;
	final AudioItem audioItem;

	Audioplayer_1579177722_2690b44176_1f3a5c8067$18(
		final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer,
		final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.overrideTrackInfo();

		// Unlike the info listener, this path starts prefetching before the info fields are
		// filled.
		outer.prefetchTracks();

		// fill in the track details without extra info
		outer.infoTitle = this.audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoArtUrl = "";
		outer.infoComment = "";
		outer.infoFilename = this.audioItem.filename;
		outer.updateTrackInfoView();
		outer.infoLoaded = true;

		outer.showDialog(2);
	}
}
