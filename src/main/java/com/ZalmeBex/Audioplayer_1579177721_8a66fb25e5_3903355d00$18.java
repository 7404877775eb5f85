/*
 * Starts audio for the item's URL and length with the title, artist, album and link all blank,
 * closing dialog 3 first and showing dialog 2 last.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_8a66fb25e5_3903355d00$18
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.showImageData();
		// Unlike the track-info callback, this refreshes the playback position before initAudio
		// rather than after it.
		owner.updatePlaybackPosition();
		owner.currentTrackLength = item.length;
		owner.trackTitle = "";
		owner.trackBand = "";
		owner.trackAlbum = "";
		owner.trackBandlink = "";
		owner.streamURI = item.url;
		owner.initAudio();
		owner.playbackStarting = true;
		owner.showDialog(2);
	}

	final Audioplayer_1579177721_8a66fb25e5_3903355d00 owner;
	final AudioItem item;

	Audioplayer_1579177721_8a66fb25e5_3903355d00$18(Audioplayer_1579177721_8a66fb25e5_3903355d00 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
