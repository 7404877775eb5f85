/*
 * Passes a download's result to the activity's onItemDownloaded along with the item it was created
 * for, and for error codes -3 or -1 records the failed filename on the activity.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$16 implements FileDownloader.DownloadListener {
    final Audioplayer_1579177723_445784de7f_19d9dae96a activity;
    final AudioItem item;

    Audioplayer_1579177723_445784de7f_19d9dae96a$16(Audioplayer_1579177723_445784de7f_19d9dae96a activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String filename, int code)
    {
        if (code == -3 || code == -1)
            activity.failedFileName = filename;
    }

    @Override
    public final void onResult(FileResult fileresult)
    {
        activity.onItemDownloaded(item, fileresult);
    }
}
