/*
 * Passes download results for one audio item back to the player: a finished download goes to
 * onItemDownloaded together with the item captured at construction, and status reports may update
 * the player's statusMessage.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_5d2732382e_0f1f2e29c5$16 implements Downloader.ResultListener {
    final Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player;
    final AudioItem item;

    Audioplayer_1579177721_5d2732382e_0f1f2e29c5$16(Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadedItem downloadeditem) {
        player.onItemDownloaded(item, downloadeditem);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 replace statusMessage; messages with any other code are dropped and
        // the earlier text stays.
        if (code == -3 || code == -1)
            player.statusMessage = message;
    }
}
