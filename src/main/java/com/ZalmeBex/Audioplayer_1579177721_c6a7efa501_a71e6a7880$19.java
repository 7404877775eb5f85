/*
 * Removes dialog 3 on the owning player and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177721_c6a7efa501_a71e6a7880$19 implements Runnable
{
    final Audioplayer_1579177721_c6a7efa501_a71e6a7880 owner;
    
    Audioplayer_1579177721_c6a7efa501_a71e6a7880$19(final Audioplayer_1579177721_c6a7efa501_a71e6a7880 audioplayer) {
        this.owner = audioplayer;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The owning player serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
