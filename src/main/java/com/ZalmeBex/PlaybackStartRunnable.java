package com.ZalmeBex;

final class PlaybackStartRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer;

    PlaybackStartRunnable(Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This does the same as TrackInfoCallback without any track info, except that prefetchTracks
        // runs before the fields are filled in rather than after.
        audioplayer.removeDialog(3);
        audioplayer.overrideTrackInfo();
        audioplayer.prefetchTracks();
        audioplayer.infoTitle = item.title;
        // The fields are cleared so details from the previous track do not appear under the new
        // title.
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfoView();
        audioplayer.showTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
