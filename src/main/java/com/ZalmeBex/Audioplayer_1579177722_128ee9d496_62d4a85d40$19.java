/*
 * Runs when track info can't be fetched: removes dialog 3, as the info listener also does, and
 * shows a long toast with the unable-to-get-track-info message.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177722_128ee9d496_62d4a85d40$19
    implements Runnable
{

    final Audioplayer_1579177722_128ee9d496_62d4a85d40 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1579177722_128ee9d496_62d4a85d40$19(Audioplayer_1579177722_128ee9d496_62d4a85d40 activity)
    {
        this.activity = activity;
    }
}
