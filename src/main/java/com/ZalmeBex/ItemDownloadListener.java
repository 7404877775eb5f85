/*
 * Relays download callbacks for one audio item to the owning activity: completion goes to
 * onDownloadFinished with that item, and a message is kept as the activity's last error only for
 * codes -3 and -1.
 */
package com.ZalmeBex;

final class ItemDownloadListener implements Downloader.DownloadListener {
	final AudioplayerActivity owner;
	private final AudioItem item;

	ItemDownloadListener(final AudioplayerActivity owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(final FileResult result) {
		this.owner.onDownloadFinished(this.item, result);
	}

	@Override
	public final void onMessage(final String message, final int code) {
		if (code == -3 || code == -1) {
			this.owner.lastErrorMessage = message;
		}
	}
}
