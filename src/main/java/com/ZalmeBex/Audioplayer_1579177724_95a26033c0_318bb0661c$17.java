package com.ZalmeBex;

/**
 * Track info callback; fills the activity's tags for one AudioItem, then offers playback.
 */
final class Audioplayer_1579177724_95a26033c0_318bb0661c$17 implements InfoListener {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c this$0;
	final AudioItem val$a;
	
	Audioplayer_1579177724_95a26033c0_318bb0661c$17(Audioplayer_1579177724_95a26033c0_318bb0661c nowplayingactivity, AudioItem audioitem) {
		this$0 = nowplayingactivity;
		val$a = audioitem;
	}
	
	// Async info received
	@Override
	public final void onInfoReceived(TrackInfo trackinfo) {
		// Dismiss progress dialog
		this$0.removeDialog(3);

		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5300(this$0);
		
		// Set current primary tag
		this$0.primaryTag = val$a.title;
		
		// Set or clear disk tags depending on whether track info is available
		if (trackinfo != null) {
			this$0.diskTitleTag = trackinfo.diskTitle;
			this$0.diskArtistTag = trackinfo.diskArtist;
			this$0.diskLabelTag = trackinfo.diskLabel;
		}
		else {
			this$0.diskTitleTag = "";
			this$0.diskArtistTag = "";
			this$0.diskLabelTag = "";
		}
		
		// Remove event tag
		this$0.eventTag = "";

		// Set track no tag
		this$0.trackNoTag = val$a.trackNumber;

		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5100(this$0);

		// Set only after every tag is filled, so code reading the flag sees a complete set.
		this$0.trackInfoReady = true;

		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5500(this$0);

		// Show play dialog
		this$0.showDialog(2);
	}
	
}
