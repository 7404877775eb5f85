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
        // Same display as the track info listener but with no artist, album or year, used when no
        // track info is available.
        player.removeDialog(3);
        Audioplayer_1579177721_5d2732382e_0f1f2e29c5.access$5300(player);
        // Here access$5500 runs before the fields are set, unlike the listener, which runs it
        // after.
        Audioplayer_1579177721_5d2732382e_0f1f2e29c5.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDetails = item.details;
        Audioplayer_1579177721_5d2732382e_0f1f2e29c5.access$5100(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
