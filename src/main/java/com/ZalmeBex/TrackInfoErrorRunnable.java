/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast saying the
 * track info could not be fetched.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer;

    TrackInfoErrorRunnable(Audioplayer_1579177722_0b0ab1a593_25753f0967 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
