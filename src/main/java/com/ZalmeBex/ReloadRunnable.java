/*
 * Runnable that shows dialog 2 for one audio item with only its name and path filled in. Unlike
 * InfoCallback, it resets the info dialog before setting the fields, and it always blanks artist,
 * album, genre and comment.
 */
package com.ZalmeBex;

final class ReloadRunnable implements Runnable {
	
	final Audioplayer_1579177725_784766ea24_aa6756ab97 outer;
	final AudioItem item;
	
	ReloadRunnable(Audioplayer_1579177725_784766ea24_aa6756ab97 aOuter, AudioItem anItem) {
		outer = aOuter;
		item = anItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopInfoProgress();
		outer.resetInfoDialog();
		outer.infoName = item.name;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateInfoFields();
		outer.infoReady = true;
		outer.showDialog(2);
	}
};
