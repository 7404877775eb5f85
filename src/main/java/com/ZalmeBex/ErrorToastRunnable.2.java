/*
 * Runnable that removes dialog id 3 from the given activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audioplayer_1579177725_784766ea24_aa6756ab97 outer;

	ErrorToastRunnable(Audioplayer_1579177725_784766ea24_aa6756ab97 aOuter) {
		outer = aOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
};
