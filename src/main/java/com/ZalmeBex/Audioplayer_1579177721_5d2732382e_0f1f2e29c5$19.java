/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177721_5d2732382e_0f1f2e29c5$19 implements Runnable {
    final Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player;

    Audioplayer_1579177721_5d2732382e_0f1f2e29c5$19(Audioplayer_1579177721_5d2732382e_0f1f2e29c5 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // The player itself serves as the toast's Context.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
