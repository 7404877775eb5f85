/*
 * Runs the same steps as the track-info listener but with no track info, so title, artist, album
 * and genre are all set empty before dialog 2 is shown.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_82dd496102_383881a1d0$18 implements Runnable {
	final Audioplayer_1579177723_82dd496102_383881a1d0 activity;
	final AudioItem item;

	Audioplayer_1579177723_82dd496102_383881a1d0$18(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.overrideTrackInfo();
		// Unlike the listener path, prefetching starts here before the item's fields are assigned.
		this.activity.prefetchTracks();
		this.activity.itemId = this.item.id;
		this.activity.title = "";
		this.activity.artist = "";
		this.activity.album = "";
		this.activity.genre = "";
		this.activity.itemPath = this.item.path;
		this.activity.updateTrackInfoView();
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
