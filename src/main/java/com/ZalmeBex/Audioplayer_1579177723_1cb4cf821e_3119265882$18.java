/*
 * Opens the same info dialog for one AudioItem without any track metadata: only the title and file
 * name come from the item, and artist, album, comment and description are set to empty strings
 * before the view is refreshed and dialog 2 is shown.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_1cb4cf821e_3119265882$18
implements Runnable {

	final Audioplayer_1579177723_1cb4cf821e_3119265882 outer;
	final AudioItem item;

	Audioplayer_1579177723_1cb4cf821e_3119265882$18(Audioplayer_1579177723_1cb4cf821e_3119265882 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the listener result path, except prefetchTracks runs before the fields are
		// set.
		outer.removeDialog(3);
		outer.overrideTrackInfo();
		outer.prefetchTracks();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = "";
		outer.infoFileName = item.fileName;
		outer.updateTrackInfoView();
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
