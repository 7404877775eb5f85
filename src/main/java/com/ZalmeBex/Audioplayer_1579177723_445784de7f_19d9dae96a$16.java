package com.ZalmeBex;

/**
 * Download listener that keeps the item for the result callback.
 */
final class Audioplayer_1579177723_445784de7f_19d9dae96a$16 implements FileDownloader.DownloadListener {
    final Audioplayer_1579177723_445784de7f_19d9dae96a this$0;
    final AudioItem val$item;

    Audioplayer_1579177723_445784de7f_19d9dae96a$16(Audioplayer_1579177723_445784de7f_19d9dae96a obj, AudioItem audioitem)
    {
        this$0 = obj;
        val$item = audioitem;
    }

    @Override
    public final void onError(String filename, int exception)
    {
        // Only error codes -3 and -1 record the filename; other codes are ignored.
        if (exception == -3 || exception == -1)
            this$0.failedFileName = filename;
    }

    @Override
    public final void onResult(FileResult fileresult)
    {
        Audioplayer_1579177723_445784de7f_19d9dae96a.access$3300(this$0, val$item, fileresult);
    }
}
