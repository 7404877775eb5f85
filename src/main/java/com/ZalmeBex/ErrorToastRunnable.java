/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audioplayer_1579177724_150876a097_4a0bd12b0a owner;

	ErrorToastRunnable(final Audioplayer_1579177724_150876a097_4a0bd12b0a owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
