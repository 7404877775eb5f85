/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1604055762_d96c07bc64$19 implements Runnable {
    final Audioplayer_1604055762_d96c07bc64 outer;

    Audioplayer_1604055762_d96c07bc64$19(Audioplayer_1604055762_d96c07bc64 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
