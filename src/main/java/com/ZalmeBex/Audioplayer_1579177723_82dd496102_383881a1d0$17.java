/*
 * When track info arrives for an item, closes dialog 3, fills the activity's title, artist, album,
 * genre, id and path fields, refreshes the track view, marks the info ready, starts prefetching
 * and shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_82dd496102_383881a1d0$17 implements InfoListener {
	final Audioplayer_1579177723_82dd496102_383881a1d0 activity;
	final AudioItem item;

	Audioplayer_1579177723_82dd496102_383881a1d0$17(Audioplayer_1579177723_82dd496102_383881a1d0 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.overrideTrackInfo();
		this.activity.itemId = this.item.id;
		// A null trackInfo still completes the flow, with empty title, artist and album.
		if (trackInfo != null) {
			this.activity.title = trackInfo.title;
			this.activity.artist = trackInfo.artist;
			this.activity.album = trackInfo.album;
		} else {
			this.activity.title = "";
			this.activity.artist = "";
			this.activity.album = "";
		}
		this.activity.genre = "";
		this.activity.itemPath = this.item.path;
		this.activity.updateTrackInfoView();
		this.activity.trackInfoReady = true;
		this.activity.prefetchTracks();
		this.activity.showDialog(2);
	}
}
