package com.ZalmeBex;

/**
 * Download callback bound to one audio item; success hands the file result back to the activity.
 */
final class Audioplayer_1579177723_82dd496102_383881a1d0$16 implements Downloader.DownloadListener {
	final Audioplayer_1579177723_82dd496102_383881a1d0 this$0;
	final AudioItem val$item;

	Audioplayer_1579177723_82dd496102_383881a1d0$16(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onDownloaded(FileResult fileResult) {
		Audioplayer_1579177723_82dd496102_383881a1d0.access$3300(this.this$0, this.val$item, fileResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message on the activity; every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.this$0.errorMessage = message;
			return;
		}
	}
}
