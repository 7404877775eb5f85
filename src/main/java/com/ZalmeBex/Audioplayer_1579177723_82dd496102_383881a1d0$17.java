package com.ZalmeBex;

/**
 * Track-info callback: closes dialog 3, fills the activity's track fields for the item and then
 * shows dialog 2.
 */
final class Audioplayer_1579177723_82dd496102_383881a1d0$17 implements InfoListener {
	final Audioplayer_1579177723_82dd496102_383881a1d0 this$0;
	final AudioItem val$item;

	Audioplayer_1579177723_82dd496102_383881a1d0$17(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5300(this.this$0);
		this.this$0.itemId = this.val$item.id;
		if (trackInfo != null) {
			this.this$0.title = trackInfo.title;
			this.this$0.artist = trackInfo.artist;
			this.this$0.album = trackInfo.album;
		} else {
			// Without track info the fields are set to empty strings rather than left null or
			// holding the previous item's values.
			this.this$0.title = "";
			this.this$0.artist = "";
			this.this$0.album = "";
		}
		this.this$0.genre = "";
		Audioplayer_1579177723_82dd496102_383881a1d0 activity = this.this$0;
		AudioItem audioItem = this.val$item;
		activity.itemPath = audioItem.path;
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5100(this.this$0);
		// Flag is raised before dialog 2 is shown, so the dialog can rely on the fields set above.
		this.this$0.trackInfoReady = true;
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
