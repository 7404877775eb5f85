package com.ZalmeBex;

final class AudioPlayerActivity$16 implements Downloader.DownloadListener {
	
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$16(AudioPlayerActivity activity,
			AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}

	// implement Downloader.DownloadListener interface
	@Override
	public final void onDownloaded(FileResult result) {
		activity.onItemDownloaded(item, result);
	}

	/**
	 * Only a missing file (-3) or a failed download (-1) stores the message on the activity; other
	 * failures are dropped.
	 */
	@Override
	public final void onDownloadError(String error, int status) {
		if (status == Downloader.ERROR_FILE_MISSING || status == Downloader.ERROR_DOWNLOAD_FAILED) {
			activity.downloadError = error;
		} 
	}
}
