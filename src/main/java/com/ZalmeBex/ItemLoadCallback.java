/*
 * Relays download events for one audio item to the player, so the player knows which item each
 * finished download belongs to.
 */
package com.ZalmeBex;

final class ItemLoadCallback implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer;

    ItemLoadCallback(Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(FileResult fileResult) {
        audioplayer.onItemDownloaded(item, fileResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; other codes are dropped, and a later match
        // overwrites an earlier one.
        if ((code == -3) || (code == -1))
            audioplayer.downloadMessage = message;
    }
}
