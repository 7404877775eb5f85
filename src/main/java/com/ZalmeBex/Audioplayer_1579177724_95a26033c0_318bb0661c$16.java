package com.ZalmeBex;

/**
 * Download callback bound to one AudioItem of the enclosing activity.
 */
final class Audioplayer_1579177724_95a26033c0_318bb0661c$16 implements Downloader.DownloadListener {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c activity;
	final AudioItem item;
	
	Audioplayer_1579177724_95a26033c0_318bb0661c$16(Audioplayer_1579177724_95a26033c0_318bb0661c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	// Called when AudioItem download completes normally
	@Override
	public final void onDownloadComplete(FileResult fileresult) {
		activity.onItemDownloaded(item, fileresult);
	}
	
	// Called when AudioItem download completes exceptionally
	@Override
	public final void onDownloadFailed(String error, int downloadStatus) {
		// Only statuses -1 and -3 keep their message for display; other failures are dropped
		// silently.
		if (downloadStatus == -3 || downloadStatus == -1) {
			// Keep error message for display
			activity.asyncErrorMessage = error;
		}
	}
		
}
