package com.ZalmeBex;

/**
 * One track of a playlist: the URL of its file, its title, description and type.
 */
public class AudioItem {

	/**
	 * Set once in the constructor; url is what AudioPlayerActivity asks the cache to download.
	 */
	final String url;
	final String title;
	final String description;
	final String type;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
