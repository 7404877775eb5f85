/*
 * Removes dialog 3 and shows a long toast, with the player as its Context, saying track info could
 * not be obtained.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177723_d27e5a8372_b284c4a3a3$19 implements Runnable {
		final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 player;

	Audioplayer_1579177723_d27e5a8372_b284c4a3a3$19(final Audioplayer_1579177723_d27e5a8372_b284c4a3a3 audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		final Toast toast = Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
