/*
 * Sets the player to one audio item without tag data. It dismisses dialog 3, resets track and
 * playback state, and stores the item's id and description with an empty artist, album, genre and
 * cover URL. It then refreshes the views, marks the item loaded and shows dialog 2.
 */
package com.ZalmeBex;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioplayerActivity.resetTrackState(this.player);
        AudioplayerActivity.clearPlaybackState(this.player);
        this.player.itemId = this.audioItem.id;
        this.player.artist = "";
        this.player.album = "";
        this.player.genre = "";
        this.player.coverUrl = "";
        this.player.description = this.audioItem.description;
        AudioplayerActivity.updateTrackViews(this.player);
        this.player.loaded = true;
        this.player.showDialog(2);
    }
}
