/*
 * Runnable that removes dialog 3 on the outer player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177722_61be8ad267_26991f0402$19 implements java.lang.Runnable {
	final /* synthetic */ Audioplayer_1579177722_61be8ad267_26991f0402 outer;

	Audioplayer_1579177722_61be8ad267_26991f0402$19(
			Audioplayer_1579177722_61be8ad267_26991f0402 outer) {
		this.outer = outer;
	}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
