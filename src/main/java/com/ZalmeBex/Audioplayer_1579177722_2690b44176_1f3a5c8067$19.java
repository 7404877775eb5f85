/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving every
 * info field unchanged.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177722_2690b44176_1f3a5c8067$19 implements Runnable {
	final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer;

	Audioplayer_1579177722_2690b44176_1f3a5c8067$19(
		final Audioplayer_1579177722_2690b44176_1f3a5c8067 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// The outer player is the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
