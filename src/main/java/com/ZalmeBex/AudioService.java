package com.ZalmeBex;

/**
 * The playback side's record of the playlist that PlaylistManager last loaded or expanded.
 */
final class AudioService {

	/**
	 * Volatile, so a reader on any thread sees the last playlist set.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist pPlaylist) {
		playlist = pPlaylist;
	}

	static void onPlaylistExpanded(Playlist pPlaylist) {
		playlist = pPlaylist;
	}
}
