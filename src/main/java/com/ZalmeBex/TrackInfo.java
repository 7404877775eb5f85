package com.ZalmeBex;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track's file; a tag the file lacks is empty.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the tags with the framework's MediaMetadataRetriever; throws a RuntimeException when
	 * the file cannot be read.
	 */
	static TrackInfo read(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A file that cannot be read throws here, and finally still releases the retriever.
			retriever.setDataSource(file.getPath());
			return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
		} finally {
			try {
				// release can throw IOException. It is ignored so it neither replaces the returned
				// info nor masks an exception from reading.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag. Empty keeps the fields non-null for
		// formatting.
		return value != null ? value : "";
	}
}
