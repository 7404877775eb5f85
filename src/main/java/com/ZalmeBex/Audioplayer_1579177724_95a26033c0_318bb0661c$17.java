package com.ZalmeBex;

/**
 * Track info callback; fills the activity's tags for one AudioItem, then offers playback.
 */
final class Audioplayer_1579177724_95a26033c0_318bb0661c$17 implements InfoListener {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c activity;
	final AudioItem item;
	
	Audioplayer_1579177724_95a26033c0_318bb0661c$17(Audioplayer_1579177724_95a26033c0_318bb0661c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	// Async info received
	@Override
	public final void onInfoReceived(TrackInfo trackinfo) {
		// Dismiss progress dialog
		activity.removeDialog(3);

		activity.overrideTrackInfo();
		
		// Set current primary tag
		activity.primaryTag = item.title;
		
		// Set or clear disk tags depending on whether track info is available
		if (trackinfo != null) {
			activity.diskTitleTag = trackinfo.diskTitle;
			activity.diskArtistTag = trackinfo.diskArtist;
			activity.diskLabelTag = trackinfo.diskLabel;
		}
		else {
			activity.diskTitleTag = "";
			activity.diskArtistTag = "";
			activity.diskLabelTag = "";
		}
		
		// Remove event tag
		activity.eventTag = "";

		// Set track no tag
		activity.trackNoTag = item.trackNumber;

		activity.updateTrackInfoView();

		// Set only after every tag is filled, so code reading the flag sees a complete set.
		activity.trackInfoReady = true;

		activity.prefetchTracks();

		// Show play dialog
		activity.showDialog(2);
	}
	
}
