/*
 * When track info cannot be fetched, dismisses progress dialog 3 and shows a long toast saying so.
 * Unlike the success runnables, it sets no tags and shows no play dialog.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177724_95a26033c0_318bb0661c$19 implements Runnable {
	
	final Audioplayer_1579177724_95a26033c0_318bb0661c activity;

	Audioplayer_1579177724_95a26033c0_318bb0661c$19(Audioplayer_1579177724_95a26033c0_318bb0661c activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss progress dialog
		activity.removeDialog(3);
		
		// Notify user of problem
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
