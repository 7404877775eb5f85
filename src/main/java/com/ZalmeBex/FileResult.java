package com.ZalmeBex;

import java.io.File;

/**
 * What a download ended with: the downloaded file, or null when the download failed.
 */
final class FileResult {

	/**
	 * Null marks a failed download, so callers must check it before using the file.
	 */
	final File file;

	FileResult(File file) {
		this.file = file;
	}
}
