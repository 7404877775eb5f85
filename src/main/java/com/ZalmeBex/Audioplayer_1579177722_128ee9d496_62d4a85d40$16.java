package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$16 implements Downloader.DownloadListener
{
    final Audioplayer_1579177722_128ee9d496_62d4a85d40 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onComplete(FileResult fileresult)
    {
        // Hands the finished download for this item back to the enclosing activity.
        Audioplayer_1579177722_128ee9d496_62d4a85d40.access$3300(this$0, val$audioItem, fileresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 update the message; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.downloadMessage = s;
        }
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$16(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}
