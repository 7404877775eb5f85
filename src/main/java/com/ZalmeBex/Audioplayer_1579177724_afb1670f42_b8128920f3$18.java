/*
 * Runnable that fills the owning activity's info fields for one AudioItem with its title and url
 * and empty strings elsewhere, then closes dialog 3 and opens dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177724_afb1670f42_b8128920f3$18
 implements Runnable {

   Audioplayer_1579177724_afb1670f42_b8128920f3$18(Audioplayer_1579177724_afb1670f42_b8128920f3 audioplayer, AudioItem item)
   {
      activity = audioplayer;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.overrideTrackInfo();
      activity.prefetchTracks();
      // Same fields as the InfoListener fallback, except here prefetchTracks runs before the fields
      // are filled.
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDescription = "";
      activity.infoComment = "";
      activity.infoUrl = item.url;
      activity.updateTrackInfoView();
      // As in the listener path, infoReady is set only after the view is updated.
      activity.infoReady = true;
      activity.showDialog(2);
   }

   final Audioplayer_1579177724_afb1670f42_b8128920f3 activity;
   final AudioItem item;
}
