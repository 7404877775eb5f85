/*
 * Shows the info dialog for one item without any track information. It closes dialog 3, prefetches
 * tracks, fills the title and description from the item and leaves every other info field empty,
 * then refreshes the view and opens dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1604055762_d96c07bc64$18 implements Runnable {
    final Audioplayer_1604055762_d96c07bc64 outer;
    final AudioItem item;

    Audioplayer_1604055762_d96c07bc64$18(Audioplayer_1604055762_d96c07bc64 audioplayer,
                                         AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.overrideTrackInfo();
        outer.prefetchTracks();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
