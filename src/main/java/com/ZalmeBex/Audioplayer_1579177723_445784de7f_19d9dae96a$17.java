/*
 * Fills the activity's info fields from the item and the fetched TrackInfo, refreshes the info
 * view, prefetches tracks and replaces dialog 3 with dialog 2.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$17 implements InfoListener {
    final Audioplayer_1579177723_445784de7f_19d9dae96a activity;
    final AudioItem item;

    Audioplayer_1579177723_445784de7f_19d9dae96a$17(Audioplayer_1579177723_445784de7f_19d9dae96a activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.overrideTrackInfo();
        activity.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with author, narrator and description set to
        // empty so that values from an earlier track are not kept.
        if(trackinfo != null) {
            activity.infoAuthor = trackinfo.author;
            activity.infoNarrator = trackinfo.narrator;
            activity.infoDescription = trackinfo.description;
        } else {
            activity.infoAuthor = "";
            activity.infoNarrator = "";
            activity.infoDescription = "";
        }
        activity.infoNotes = "";
        activity.infoFileName = item.fileName;
        activity.updateTrackInfoView();
        activity.infoDialogShown = true;
        activity.prefetchTracks();
        activity.showDialog(2);
    }
}
