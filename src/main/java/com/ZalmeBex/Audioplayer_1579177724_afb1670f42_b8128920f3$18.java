package com.ZalmeBex;

final class Audioplayer_1579177724_afb1670f42_b8128920f3$18
 implements Runnable {

   Audioplayer_1579177724_afb1670f42_b8128920f3$18(Audioplayer_1579177724_afb1670f42_b8128920f3 audioplayer, AudioItem audioitem)
   {
      activity = audioplayer;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Audioplayer_1579177724_afb1670f42_b8128920f3.access$5300(activity);
      Audioplayer_1579177724_afb1670f42_b8128920f3.access$5500(activity);
      // Same fields as the InfoListener fallback, except here access$5500 runs before the fields
      // are filled.
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDescription = "";
      activity.infoComment = "";
      activity.infoUrl = item.url;
      Audioplayer_1579177724_afb1670f42_b8128920f3.access$5100(activity);
      // Must be true before showDialog(2) runs.
      activity.infoReady = true;
      activity.showDialog(2);
   }

   final Audioplayer_1579177724_afb1670f42_b8128920f3 activity;
   final AudioItem item;
}
