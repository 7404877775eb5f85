package com.ZalmeBex;

/**
 * Told the information read from a track's file.
 */
interface InfoListener {

	/**
	 * The tags in info are never null. A tag the file lacks arrives as an empty string.
	 */
	void onTrackInfo(TrackInfo info);
}
