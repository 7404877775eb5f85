/*
 * Listens for one audio item's download and reports to the owning player activity, passing the
 * finished result and that item to onItemDownloaded.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$16 implements Downloader.DownloadListener
{
    final Audioplayer_1579177722_128ee9d496_62d4a85d40 activity;
    final AudioItem item;

    @Override
    public final void onComplete(FileResult fileresult)
    {
        activity.onItemDownloaded(item, fileresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; every other status code is
        // ignored.
        if (code == -3 || code == -1)
        {
            activity.downloadMessage = message;
        }
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$16(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
