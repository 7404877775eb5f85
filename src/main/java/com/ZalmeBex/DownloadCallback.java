/*
 * Download listener bound to one audio item: a ready file goes to the outer activity's
 * handleTrackFile together with that item. An error only records the file name in failedFileName
 * for two codes, and any other code is ignored.
 */
package com.ZalmeBex;

final class DownloadCallback implements TrackDownloader.DownloadListener {

	final Audioplayer_1579177725_784766ea24_aa6756ab97 outer;
	final AudioItem item;
	
	DownloadCallback(Audioplayer_1579177725_784766ea24_aa6756ab97 aOuter, AudioItem anItem) {
		outer = aOuter;
		item = anItem;
	}
	
	@Override
	public final void onFileReady(FileResult aFileResult) {
		outer.handleTrackFile(item, aFileResult);
	}
	
	@Override
	public final void onFileError(String aFileName, int aFailureReason) {
		// Remember the file name for failure codes -1 and -3
		switch (aFailureReason) {
		case -1:
			outer.failedFileName = aFileName;
			break;
		case -3:
			outer.failedFileName = aFileName;
			break;
		}
	}
};
