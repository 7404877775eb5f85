/*
 * Once track info arrives for one item, fills the player's info fields, refreshes the track info
 * view, prefetches tracks and shows dialog 2 after removing dialog 3.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_5d2732382e_0f1f2e29c5$17 implements InfoListener {
    final Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player;
    final AudioItem item;

    Audioplayer_1579177721_5d2732382e_0f1f2e29c5$17(Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.overrideTrackInfo();
        // Title and details always come from the item, never from trackinfo.
        player.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from a previous item are not shown.
        if (trackinfo != null) {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDetails = item.details;
        player.updateTrackInfoView();
        player.trackInfoShown = true;
        player.prefetchTracks();
        player.showDialog(2);
    }
}
