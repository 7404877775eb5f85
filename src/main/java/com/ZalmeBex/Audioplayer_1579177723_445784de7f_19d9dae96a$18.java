/*
 * Shows the info dialog for the item with only its title and file name set, clearing the other
 * info fields. The steps match the TrackInfo callback with null info, except that prefetchTracks
 * runs before the fields are set.
 */
package com.ZalmeBex;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$18 implements Runnable {
    final Audioplayer_1579177723_445784de7f_19d9dae96a activity;
    final AudioItem item;

    Audioplayer_1579177723_445784de7f_19d9dae96a$18(Audioplayer_1579177723_445784de7f_19d9dae96a activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.overrideTrackInfo();
        activity.prefetchTracks();
        activity.infoTitle = item.title;
        activity.infoAuthor = "";
        activity.infoNarrator = "";
        activity.infoDescription = "";
        activity.infoNotes = "";
        activity.infoFileName = item.fileName;
        activity.updateTrackInfoView();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
