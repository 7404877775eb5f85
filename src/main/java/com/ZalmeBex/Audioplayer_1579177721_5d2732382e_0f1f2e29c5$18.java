/*
 * Shows the track info dialog for one item using only its title and details, with artist, album,
 * year and comment left blank.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_5d2732382e_0f1f2e29c5$18 implements Runnable {
    final Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player;
    final AudioItem item;

    Audioplayer_1579177721_5d2732382e_0f1f2e29c5$18(Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.overrideTrackInfo();
        // Here prefetchTracks runs before the fields are set, unlike the listener, which runs it
        // after.
        player.prefetchTracks();
        player.infoTitle = item.title;
        // Empty strings rather than null give updateTrackInfoView the same values as the
        // listener's null-trackinfo branch.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDetails = item.details;
        player.updateTrackInfoView();
        // As in the listener path, the flag is set before showDialog(2).
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
