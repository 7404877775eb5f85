package com.ZalmeBex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An audiobook's playlist: its header and its tracks.
 */
public class Playlist {

	String id;
	String name;
	String author;
	String narrator;
	String description;
	String coverImage;
	final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads and writes a playlist file in the app's files folder. The file holds the CRC32 of the
	 * playlist's JSON text on its first line and the text after it; a checksum that does not match
	 * fails the load. Setting state to CANCELLED from another thread stops a running load.
	 */
	static class PlaylistLoader {

		enum State { IDLE, LOADING, CHECKSUM_CALCULATING, LOADED, FAILED, CANCELLED }

		/**
		 * Volatile, so a CANCELLED set from another thread is seen by the read loop and by the
		 * checks after it.
		 */
		volatile State state = State.IDLE;
		long lastModified;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist pPlaylist) {
			playlist = pPlaylist;
		}

		/**
		 * Ends in FAILED on a checksum mismatch or bad JSON, CANCELLED if cancelled, and LOADED
		 * otherwise. An IOException from opening or reading escapes and leaves state at LOADING.
		 * playlist changes only when the load reaches LOADED.
		 */
		void loadPlaylist(Context pContext, String pFileName) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = pContext.openFileInput(pFileName)) {
				// Set as soon as the file opens, even if the load later fails or is cancelled.
				lastModified = pContext.getFileStreamPath(pFileName).lastModified();
				byte[] buffer = new byte[4096];
				// Cancel is checked before each 4096-byte read, so at most one more buffer is read
				// after it.
				for (int n; state != State.CANCELLED && (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (state == State.CANCELLED) return;
			state = State.CHECKSUM_CALCULATING;
			String text = bytes.toString(StandardCharsets.UTF_8.name());
			int newline = text.indexOf('\n');
			// Everything after the first newline is the JSON. With no newline, newline + 1 is 0
			// and json is the whole text; the check below then fails on newline < 0.
			String json = text.substring(newline + 1);
			// The first line must match checksum() exactly: lowercase hex with no leading zeros.
			// For example, a CRC of 0x0A1B2C3D is stored as "a1b2c3d".
			if (newline < 0 || !text.substring(0, newline).equals(checksum(json))) {
				state = State.FAILED;
				return;
			}
			// A cancel that arrives during the checksum is honoured before parsing.
			if (state == State.CANCELLED) return;
			try {
				playlist = fromJson(new JSONObject(json));
				state = State.LOADED;
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		/**
		 * Rewrites the whole file. The checksum covers exactly the UTF-8 text written after the
		 * newline, which is what loadPlaylist recomputes.
		 */
		void savePlaylist(Context pContext, String pFileName) throws IOException {
			String json;
			try {
				json = toJson(playlist).toString();
			} catch (JSONException e) {
				// Wrapped so that callers deal with a single failure type.
				throw new IOException(e);
			}
			try (OutputStream out = pContext.openFileOutput(pFileName, Context.MODE_PRIVATE)) {
				out.write((checksum(json) + "\n" + json).getBytes(StandardCharsets.UTF_8));
			}
		}

		Playlist getPlaylist(Context pContext) {
			return playlist;
		}

		boolean playlistLoading() {
			return state == State.LOADING;
		}

		boolean checksumCalculating() {
			return state == State.CHECKSUM_CALCULATING;
		}

		boolean playlistLoadCancelled() {
			return state == State.CANCELLED;
		}

		boolean playlistLoadFailed() {
			return state == State.FAILED;
		}

		private static String checksum(String pText) {
			CRC32 crc = new CRC32();
			crc.update(pText.getBytes(StandardCharsets.UTF_8));
			// Long.toHexString drops leading zeros, so 0x00001234 gives "1234".
			return Long.toHexString(crc.getValue());
		}

		/**
		 * A null field is left out by JSONObject.put; fromJson's optString default of null brings
		 * it back as null.
		 */
		private static JSONObject toJson(Playlist pPlaylist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : pPlaylist.tracks) {
				tracks.put(new JSONObject()
						.put("url", item.url)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.type));
			}
			return new JSONObject()
					.put("id", pPlaylist.id)
					.put("name", pPlaylist.name)
					.put("author", pPlaylist.author)
					.put("narrator", pPlaylist.narrator)
					.put("description", pPlaylist.description)
					.put("coverImage", pPlaylist.coverImage)
					.put("tracks", tracks);
		}

		/**
		 * Missing header or track fields become null. A missing "tracks" array or a track that is
		 * not an object throws JSONException, which loadPlaylist turns into FAILED.
		 */
		private static Playlist fromJson(JSONObject pJson) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = pJson.optString("id", null);
			playlist.name = pJson.optString("name", null);
			playlist.author = pJson.optString("author", null);
			playlist.narrator = pJson.optString("narrator", null);
			playlist.description = pJson.optString("description", null);
			playlist.coverImage = pJson.optString("coverImage", null);
			JSONArray tracks = pJson.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				playlist.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from its header and four parallel arrays of track files, titles,
	 * descriptions and types. cancelExpanding stops a running expand.
	 */
	static class PlaylistExpander {

		enum State { IDLE, EXPANDING, EXPANDED, CANCELLED }

		private final String id;
		private final String name;
		String author;
		String narrator;
		String description;
		String coverImage;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * Volatile, so cancelExpanding from another thread is seen inside expand's loop.
		 */
		private volatile State state = State.IDLE;

		PlaylistExpander(String pId, String pName) {
			id = pId;
			name = pName;
		}

		/**
		 * The arrays are stored as given and read by index. titles, descriptions and types must be
		 * at least as long as files, or expand throws ArrayIndexOutOfBoundsException.
		 */
		PlaylistExpander loadTracks(String[] pFiles, String[] pTitles, String[] pDescriptions, String[] pTypes) {
			files = pFiles;
			titles = pTitles;
			descriptions = pDescriptions;
			types = pTypes;
			return this;
		}

		/**
		 * Returns the playlist with one AudioItem per file, or null when the expand was cancelled.
		 */
		Playlist expand() {
			// A cancel made before expand is called is overwritten here. Only a cancel made during
			// the run counts.
			state = State.EXPANDING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.author = author;
			playlist.narrator = narrator;
			playlist.description = description;
			playlist.coverImage = coverImage;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel drops the partly built playlist.
				if (state == State.CANCELLED) return null;
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			// A cancel that lands after the last track still yields null.
			if (state == State.CANCELLED) return null;
			state = State.EXPANDED;
			return playlist;
		}

		boolean playlistExpanding() {
			return state == State.EXPANDING;
		}

		/**
		 * Always false: the expander only builds the playlist, and PlaylistManager saves it through
		 * a PlaylistLoader.
		 */
		boolean playlistBeingSaved() {
			return false;
		}

		boolean playlistExpandCancelled() {
			return state == State.CANCELLED;
		}

		void cancelExpanding() {
			state = State.CANCELLED;
		}
	}
}
