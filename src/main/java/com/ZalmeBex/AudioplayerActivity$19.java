/*
 * Dismisses dialog 3 on the player and shows a long toast, built from a string resource, about the
 * failed track info lookup.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
        this.player = audioplayerActivity;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
