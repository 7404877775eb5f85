/*
 * Passes the outcome of downloading one audio item back to the player activity: a finished
 * download goes, with the item, to the activity's static handler, and an error can only record its
 * message.
 */
package com.ZalmeBex;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final AudioplayerActivity player;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(FileResult track) {
        AudioplayerActivity.onFileDownloaded(this.player, this.audioItem, track);
    }

    @Override
    public final void onDownloadError(String error, int code) {
        // Only codes -3 and -1 store the message in errorMessage; any other code is ignored.
        if (-3 == code || -1 == code) {
            this.player.errorMessage = error;
        }
    }
}
