package com.ZalmeBex;

final class Audioplayer_1604055762_d96c07bc64$18 implements Runnable {
    final Audioplayer_1604055762_d96c07bc64 outer;
    final AudioItem item;

    Audioplayer_1604055762_d96c07bc64$18(Audioplayer_1604055762_d96c07bc64 audioplayer,
                                         AudioItem audioitem) {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1604055762_d96c07bc64.access$5300(outer);
        Audioplayer_1604055762_d96c07bc64.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604055762_d96c07bc64.access$5100(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
