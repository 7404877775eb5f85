/*
 * Receives download callbacks for one audio item and passes them to the owning player. A status
 * message with code -3 or -1 becomes the player's download message, and a finished download is
 * forwarded together with the item it was created for.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_c6a7efa501_a71e6a7880$16 implements ItemDownloader.ResultListener {
    final AudioItem item;
    final Audioplayer_1579177721_c6a7efa501_a71e6a7880 owner;
    
    Audioplayer_1579177721_c6a7efa501_a71e6a7880$16(final Audioplayer_1579177721_c6a7efa501_a71e6a7880 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onStatus(final String message, final int successCode) {
        // Messages with any other code leave the stored download message unchanged.
        if (successCode == -3 || successCode == -1) {
            this.owner.downloadMessage = message;
        }
    }
    
    @Override
    public final void onDownloaded(final DownloadedItem downloadedItem) {
        this.owner.onItemDownloaded(this.item, downloadedItem);
    }
}
