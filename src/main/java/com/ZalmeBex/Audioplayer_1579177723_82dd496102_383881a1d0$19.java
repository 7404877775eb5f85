/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177723_82dd496102_383881a1d0$19 implements Runnable {
	final Audioplayer_1579177723_82dd496102_383881a1d0 activity;

	Audioplayer_1579177723_82dd496102_383881a1d0$19(Audioplayer_1579177723_82dd496102_383881a1d0 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
