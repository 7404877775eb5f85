/*
 * Receives track info for one AudioItem and copies it into the owning activity's info fields, then
 * closes dialog 3 and opens dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177724_afb1670f42_b8128920f3$17
 implements InfoListener {

   Audioplayer_1579177724_afb1670f42_b8128920f3$17(Audioplayer_1579177724_afb1670f42_b8128920f3 audioplayer, AudioItem item)
   {
      activity = audioplayer;
      this.item = item;
   }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.overrideTrackInfo();
        activity.infoTitle = item.title;
        // A null result is not treated as an error: artist, album and description become empty
        // strings, so the view still shows the item's title and url.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoDescription = trackinfo.description;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoDescription = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoView();
        // infoReady is set only after updateTrackInfoView has run on the filled fields.
        activity.infoReady = true;
        activity.prefetchTracks();
        activity.showDialog(2);
    }

   final Audioplayer_1579177724_afb1670f42_b8128920f3 activity;

   final AudioItem item;
}
