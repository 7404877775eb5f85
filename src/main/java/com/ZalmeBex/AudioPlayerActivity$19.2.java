/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

	final AudioPlayerActivity activity;

	AudioPlayerActivity$19(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
