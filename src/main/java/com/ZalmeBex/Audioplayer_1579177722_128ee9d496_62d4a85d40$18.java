package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$18
    implements Runnable
{

    final Audioplayer_1579177722_128ee9d496_62d4a85d40 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.overrideTrackInfo();
        // This fallback fills in only the item's title and description and leaves the other fields
        // empty; the calls to prefetchTracks come in a different order than in the listener.
        activity.prefetchTracks();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoView();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$18(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
