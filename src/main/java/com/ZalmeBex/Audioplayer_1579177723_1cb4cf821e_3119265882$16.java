/*
 * Receives download events for one captured AudioItem and forwards them to the activity. A
 * finished download goes to onItemDownloaded with that item, messages with codes -3 or -1 are
 * stored in downloadMessage, and every other code is ignored.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_1cb4cf821e_3119265882$16
implements TrackDownloader.DownloadListener {

	final Audioplayer_1579177723_1cb4cf821e_3119265882 outer;
	final AudioItem item;

	Audioplayer_1579177723_1cb4cf821e_3119265882$16(Audioplayer_1579177723_1cb4cf821e_3119265882 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(FileResult fileresult) {
		outer.onItemDownloaded(item, fileresult);
	}

	@Override
	public final void onMessage(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.downloadMessage = message;
			return;
		case -2:
		}
	}
}
