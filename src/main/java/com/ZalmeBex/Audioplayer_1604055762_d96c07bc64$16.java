/*
 * Listens for the download of one audio item for the player. On completion it passes the item and
 * result to onItemDownloaded, and for status codes -3 or -1 it stores the message in the player's
 * errorMessage.
 */
package com.ZalmeBex;

final class Audioplayer_1604055762_d96c07bc64$16 implements Downloader.DownloadListener {
    final Audioplayer_1604055762_d96c07bc64 outer;
    final AudioItem item;

    Audioplayer_1604055762_d96c07bc64$16(Audioplayer_1604055762_d96c07bc64 audioplayer,
                                         AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onComplete(FileResult fileresult) {
        outer.onItemDownloaded(item, fileresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1)
            outer.errorMessage = message;
    }
}
