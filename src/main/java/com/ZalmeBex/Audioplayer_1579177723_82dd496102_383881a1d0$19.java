package com.ZalmeBex;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched; 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1579177723_82dd496102_383881a1d0$19 implements Runnable {
	final Audioplayer_1579177723_82dd496102_383881a1d0 this$0;

	Audioplayer_1579177723_82dd496102_383881a1d0$19(Audioplayer_1579177723_82dd496102_383881a1d0 activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
