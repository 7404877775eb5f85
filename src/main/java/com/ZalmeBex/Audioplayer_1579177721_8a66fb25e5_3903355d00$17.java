/*
 * Track-info callback that closes dialog 3, takes the title, artist and album from the TrackInfo,
 * starts audio for the item's URL and length, and then shows dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_8a66fb25e5_3903355d00$17
	implements InfoListener
{

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.showImageData();
		owner.currentTrackLength = item.length;
		// A null TrackInfo blanks the title, artist and album rather than keeping the previous
		// track's values.
		if (trackinfo != null)
		{
			owner.trackTitle = trackinfo.title;
			owner.trackBand = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
		} else
		{
			owner.trackTitle = "";
			owner.trackBand = "";
			owner.trackAlbum = "";
		}
		owner.trackBandlink = "";
		owner.streamURI = item.url;
		owner.initAudio();
		owner.playbackStarting = true;
		owner.updatePlaybackPosition();
		owner.showDialog(2);
	}

	final Audioplayer_1579177721_8a66fb25e5_3903355d00 owner;
	final AudioItem item;

	Audioplayer_1579177721_8a66fb25e5_3903355d00$17(Audioplayer_1579177721_8a66fb25e5_3903355d00 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
