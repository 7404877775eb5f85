package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$18
    implements Runnable
{

    final Audioplayer_1579177722_128ee9d496_62d4a85d40 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5300(this$0);
        // This fallback fills in only the item's title and description and leaves the other fields
        // empty; the calls to access$5500 come in a different order than in the listener.
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5500(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoNotes = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$18(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}
