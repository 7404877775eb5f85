package com.ZalmeBex;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$18 implements Runnable {
    final Audioplayer_1579177723_445784de7f_19d9dae96a this$0;
    final AudioItem val$item;

    Audioplayer_1579177723_445784de7f_19d9dae96a$18(Audioplayer_1579177723_445784de7f_19d9dae96a obj, AudioItem audioitem)
    {
        this$0 = obj;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1579177723_445784de7f_19d9dae96a.access$5300(this$0);
        Audioplayer_1579177723_445784de7f_19d9dae96a.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoAuthor = "";
        this$0.infoNarrator = "";
        this$0.infoDescription = "";
        this$0.infoNotes = "";
        this$0.infoFileName = val$item.fileName;
        Audioplayer_1579177723_445784de7f_19d9dae96a.access$5100(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
