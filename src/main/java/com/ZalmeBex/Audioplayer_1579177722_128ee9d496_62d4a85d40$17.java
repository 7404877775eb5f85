/*
 * Receives track details for one audio item and fills the activity's info fields from them and
 * from the item, then refreshes the info view, marks the info ready, prefetches tracks and shows
 * dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$17 implements InfoListener
{
    final Audioplayer_1579177722_128ee9d496_62d4a85d40 activity;
    final AudioItem item;

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.overrideTrackInfo();
        activity.infoTitle = item.title;
        // A null result still gives a usable view: artist, album and comment become empty strings,
        // while title and description always come from the item.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoComment = trackinfo.comment;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
        }
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoView();
        activity.trackInfoReady = true;
        activity.prefetchTracks();
        activity.showDialog(2);
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$17(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
