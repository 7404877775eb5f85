/*
 * Fills the player activity's track fields for one audio item once track info arrives, then shows
 * dialog 2. The order matters: state is reset before the new item id and tags are written, views
 * are refreshed from those fields, and loaded is set before playback state is cleared and the
 * dialog is shown.
 */
package com.ZalmeBex;

final class AudioplayerActivity$17 implements InfoListener {
    final AudioplayerActivity player;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        AudioplayerActivity.resetTrackState(this.player);
        this.player.itemId = this.audioItem.id;
        // A null info still completes the load, with artist, album and genre set to empty strings.
        if (info != null) {
            this.player.artist = info.artist;
            this.player.album = info.album;
            this.player.genre = info.genre;
        } else {
            this.player.artist = "";
            this.player.album = "";
            this.player.genre = "";
        }
        this.player.coverUrl = "";
        this.player.description = this.audioItem.description;
        AudioplayerActivity.updateTrackViews(this.player);
        this.player.loaded = true;
        AudioplayerActivity.clearPlaybackState(this.player);
        this.player.showDialog(2);
    }
}
