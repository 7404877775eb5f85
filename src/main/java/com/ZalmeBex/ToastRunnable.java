/*
 * Removes the owning activity's dialog 3 and shows a long toast saying that track info could not
 * be obtained.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final AudioplayerActivity owner;

	ToastRunnable(final AudioplayerActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
