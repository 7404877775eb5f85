/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the info fields and infoReady unchanged.
 */
package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177724_afb1670f42_b8128920f3$19
 implements Runnable {

   Audioplayer_1579177724_afb1670f42_b8128920f3$19(Audioplayer_1579177724_afb1670f42_b8128920f3 audioplayer)
   {
      activity = audioplayer;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audioplayer_1579177724_afb1670f42_b8128920f3 activity;
}
