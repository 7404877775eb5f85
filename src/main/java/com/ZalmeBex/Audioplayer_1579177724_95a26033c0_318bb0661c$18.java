package com.ZalmeBex;

/**
 * Fallback when no track info is available: shows the item with its own title and number only.
 */
final class Audioplayer_1579177724_95a26033c0_318bb0661c$18 implements Runnable {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c activity;
	final AudioItem item;
	
	Audioplayer_1579177724_95a26033c0_318bb0661c$18(Audioplayer_1579177724_95a26033c0_318bb0661c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss progress dialog
		activity.removeDialog(3);

		activity.overrideTrackInfo();
		
		// Set current primary tag
		activity.primaryTag = item.title;
		
		// Clear all disk tags
		activity.diskTitleTag = "";
		activity.diskArtistTag = "";
		activity.diskLabelTag = "";
		
		// Remove event tag
		activity.eventTag = "";

		// Set track no tag
		activity.trackNoTag = item.trackNumber;

		activity.updateTrackInfoView();

		// Marked ready even without disk info, so playback is still offered.
		activity.trackInfoReady = true;

		// Runs after the tags and the flag are set, as in the info callback.
		activity.prefetchTracks();

		// Show play dialog
		activity.showDialog(2);
	}
	
}
