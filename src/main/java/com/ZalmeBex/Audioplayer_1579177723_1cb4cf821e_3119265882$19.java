/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * activity's info fields untouched.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177723_1cb4cf821e_3119265882$19
implements Runnable {

	final Audioplayer_1579177723_1cb4cf821e_3119265882 outer;

	Audioplayer_1579177723_1cb4cf821e_3119265882$19(Audioplayer_1579177723_1cb4cf821e_3119265882 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
