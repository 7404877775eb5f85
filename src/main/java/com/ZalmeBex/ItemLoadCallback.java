package com.ZalmeBex;

final class ItemLoadCallback implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer;

    ItemLoadCallback(Audioplayer_1579177722_0b0ab1a593_25753f0967 paramAudioplayer, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(FileResult paramFileResult) {
        // The finished download goes back to the player together with the item it was started for.
        audioplayer.onItemDownloaded(item, paramFileResult);
    }

    @Override
    public final void onMessage(String paramString, int paramInt) {
        // Only message codes -3 and -1 are kept for display; every other code is dropped.
        if ((paramInt == -3) || (paramInt == -1))
            audioplayer.downloadMessage = paramString;
    }
}
