/*
 * Sets the owning player's track info from the item alone, with artist, album, genre and comment
 * as empty strings. It then refreshes the view, marks the track info as shown and opens dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_c6a7efa501_a71e6a7880$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1579177721_c6a7efa501_a71e6a7880 owner;
    
    Audioplayer_1579177721_c6a7efa501_a71e6a7880$18(final Audioplayer_1579177721_c6a7efa501_a71e6a7880 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.overrideTrackInfo();
        // Unlike the listener, this calls prefetchTracks before setting the fields rather than after.
        this.owner.prefetchTracks();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateTrackInfoView();
        // The flag is set before showDialog, as in the lookup listener, so the owner already
        // counts the info as shown when dialog 2 opens.
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
