package com.ZalmeBex;

/**
 * Implementation of a DownloadListener as an anonymous inner class
 */
final class Audioplayer_1579177724_afb1670f42_b8128920f3$16 implements Downloader.DownloadListener {

   /**
    * The owning activity is stored so the callback can write back to it; this holds the activity
    * for as long as the listener is alive.
    */
   final Audioplayer_1579177724_afb1670f42_b8128920f3 activity;

   final AudioItem item;

   /**
    * Constructor
    * @param host The owning activity
    * @param audioItem The item being downloaded
    */
   Audioplayer_1579177724_afb1670f42_b8128920f3$16(
         Audioplayer_1579177724_afb1670f42_b8128920f3 host, AudioItem audioItem) {
      this.activity = host;
      this.item = audioItem;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void onDownloaded(FileResult fr) {
      this.activity.onItemDownloaded(this.item, fr);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void onError(String message, int result) {
      // Only the result codes -3 and -1 keep the message
      if (result == -3 || result == -1) {
         // Any other result code leaves downloadError unchanged, so an older message stays in
         // place.
         this.activity.downloadError = message;
      }
   }
}
