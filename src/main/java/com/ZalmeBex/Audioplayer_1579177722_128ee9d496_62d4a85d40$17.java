package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$17 implements InfoListener
{
    final Audioplayer_1579177722_128ee9d496_62d4a85d40 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 opens with the gathered track info.
        this$0.removeDialog(3);
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        // With no track info, artist, album and comment become empty strings, not null, so the
        // dialog never gets null fields.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoComment = trackinfo.comment;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoComment = "";
        }
        this$0.infoNotes = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5100(this$0);
        // The ready flag is set before the dialog is shown, so the dialog sees complete fields.
        this$0.trackInfoReady = true;
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$17(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}
