/*
 * Closes dialog 3 on the player, then shows a long toast saying track info could not be fetched.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	final Audioplayer_1579177724_65f7bb2563_a227019548 player;

	ToastRunnable(Audioplayer_1579177724_65f7bb2563_a227019548 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);

		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
