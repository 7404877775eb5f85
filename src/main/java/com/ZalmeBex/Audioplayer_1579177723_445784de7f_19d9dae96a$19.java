/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * activity's info fields unchanged.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$19 implements Runnable {
    final Audioplayer_1579177723_445784de7f_19d9dae96a activity;

    Audioplayer_1579177723_445784de7f_19d9dae96a$19(Audioplayer_1579177723_445784de7f_19d9dae96a activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
