/*
 * Closes dialog 3 and shows a long toast, using the unable_to_get_track_info string, to tell the
 * user that track info could not be fetched.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177721_8a66fb25e5_3903355d00$19
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1579177721_8a66fb25e5_3903355d00 owner;

	Audioplayer_1579177721_8a66fb25e5_3903355d00$19(Audioplayer_1579177721_8a66fb25e5_3903355d00 activity)
	{
		owner = activity;
	}
}
