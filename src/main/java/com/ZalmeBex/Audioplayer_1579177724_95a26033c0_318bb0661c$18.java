package com.ZalmeBex;

/**
 * Fallback when no track info is available: shows the item with its own title and number only.
 */
final class Audioplayer_1579177724_95a26033c0_318bb0661c$18 implements Runnable {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c this$0;
	final AudioItem val$a;
	
	Audioplayer_1579177724_95a26033c0_318bb0661c$18(Audioplayer_1579177724_95a26033c0_318bb0661c nowplayingactivity, AudioItem audioitem) {
		this$0 = nowplayingactivity;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		// Dismiss progress dialog
		this$0.removeDialog(3);

		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5300(this$0);
		
		// Set current primary tag
		this$0.primaryTag = val$a.title;
		
		// Clear all disk tags
		this$0.diskTitleTag = "";
		this$0.diskArtistTag = "";
		this$0.diskLabelTag = "";
		
		// Remove event tag
		this$0.eventTag = "";

		// Set track no tag
		this$0.trackNoTag = val$a.trackNumber;

		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5100(this$0);

		// Marked ready even without disk info, so playback is still offered.
		this$0.trackInfoReady = true;

		// Runs after the tags and the flag are set, as in the info callback.
		Audioplayer_1579177724_95a26033c0_318bb0661c.access$5500(this$0);

		// Show play dialog
		this$0.showDialog(2);
	}
	
}
