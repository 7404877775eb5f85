/*
 * Receives track information for one item and fills the player's info fields, closes dialog 3 and
 * opens dialog 2. The title and description come from the item, while artist, album and genre come
 * from the TrackInfo. The comment is always blank.
 */
package com.ZalmeBex;

final class Audioplayer_1604055762_d96c07bc64$17 implements InfoListener {
    final Audioplayer_1604055762_d96c07bc64 outer;
    final AudioItem item;

    Audioplayer_1604055762_d96c07bc64$17(Audioplayer_1604055762_d96c07bc64 audioplayer,
                                         AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.overrideTrackInfo();
        outer.infoTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre shown as empty strings.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingInfo = true;
        outer.prefetchTracks();
        outer.showDialog(2);
    }
}
