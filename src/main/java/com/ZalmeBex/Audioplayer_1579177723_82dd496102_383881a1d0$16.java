/*
 * Receives download results for one audio item and passes a completed file to the activity's
 * onItemDownloaded.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_82dd496102_383881a1d0$16 implements Downloader.DownloadListener {
	final Audioplayer_1579177723_82dd496102_383881a1d0 activity;
	final AudioItem item;

	Audioplayer_1579177723_82dd496102_383881a1d0$16(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(FileResult fileResult) {
		this.activity.onItemDownloaded(this.item, fileResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message in the activity's errorMessage; any other
		// code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.activity.errorMessage = message;
			return;
		}
	}
}
