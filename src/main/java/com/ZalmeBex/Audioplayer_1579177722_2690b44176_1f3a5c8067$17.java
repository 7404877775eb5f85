/*
 * Applies a track-info lookup result for one item to the outer player: it closes dialog 3, fills
 * the info fields from the item and result, refreshes the view, marks info loaded, prefetches
 * tracks and then shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_2690b44176_1f3a5c8067$17 implements InfoListener {
	final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer;
	final AudioItem audioItem;

	Audioplayer_1579177722_2690b44176_1f3a5c8067$17(
		final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer,
		final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);

		outer.overrideTrackInfo();

		// fill in the track details, empty when no info was found
		outer.infoTitle = this.audioItem.title;
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoArtUrl = result.artUrl;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoArtUrl = "";
		}
		outer.infoComment = "";
		// Title and filename always come from the item, so they are filled even when the result is
		// null.
		outer.infoFilename = this.audioItem.filename;
		outer.updateTrackInfoView();

		// The flag is set only after updateTrackInfoView, so it turns true once the fields are
		// already filled.
		outer.infoLoaded = true;

		outer.prefetchTracks();

		outer.showDialog(2);

	}
}
