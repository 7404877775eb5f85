package com.ZalmeBex;

/**
 * Fallback used when track info is unavailable: same flow as the info callback, but with all text
 * fields empty.
 */
final class Audioplayer_1579177723_82dd496102_383881a1d0$18 implements Runnable {
	final Audioplayer_1579177723_82dd496102_383881a1d0 this$0;
	final AudioItem val$item;

	Audioplayer_1579177723_82dd496102_383881a1d0$18(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5300(this.this$0);
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5500(this.this$0);
		this.this$0.itemId = this.val$item.id;
		this.this$0.title = "";
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		Audioplayer_1579177723_82dd496102_383881a1d0 activity = this.this$0;
		AudioItem audioItem = this.val$item;
		activity.itemPath = audioItem.path;
		Audioplayer_1579177723_82dd496102_383881a1d0.access$5100(this.this$0);
		// Set before showDialog(2) so the dialog sees the track as ready.
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
