/*
 * Fills the owning player's track-info fields for one item when a track-info lookup completes,
 * then shows them. Title and path come from the item itself. Artist, album and genre come from the
 * lookup, or are set to empty strings when it returns null. The comment is cleared in every case.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_c6a7efa501_a71e6a7880$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1579177721_c6a7efa501_a71e6a7880 owner;
    
    Audioplayer_1579177721_c6a7efa501_a71e6a7880$17(final Audioplayer_1579177721_c6a7efa501_a71e6a7880 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any field changes; dialog 2 is shown last, after the view is
        // updated and prefetchTracks has run.
        this.owner.removeDialog(3);
        this.owner.overrideTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateTrackInfoView();
        this.owner.trackInfoShown = true;
        this.owner.prefetchTracks();
        this.owner.showDialog(2);
    }
}
