/*
 * Fills the player's track-info fields for one item from fetched metadata, refreshes the view,
 * marks track info as shown, then prefetches tracks and shows dialog 2.
 */
package com.ZalmeBex;

final class TrackInfoCallback implements InfoListener {
    final AudioItem item;
    final Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer;

    TrackInfoCallback(Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.overrideTrackInfo();
        audioplayer.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre; title and path
        // always come from the item.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfoView();
        audioplayer.showTrackInfo = true;
        // Prefetching runs only after every field is set and the view is updated.
        audioplayer.prefetchTracks();
        audioplayer.showDialog(2);
    }
}
