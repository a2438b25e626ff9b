package com.vellelin.terbaik.myapp;

final class Audioplayer_1589576086_72fe637d49$18 implements Runnable {
    final Audioplayer_1589576086_72fe637d49 outer;
    final AudioItem item;

    Audioplayer_1589576086_72fe637d49$18(Audioplayer_1589576086_72fe637d49 playerVar, AudioItem audioItem) {
        this.outer = playerVar;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1589576086_72fe637d49.access$5300(this.outer);
        Audioplayer_1589576086_72fe637d49.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1589576086_72fe637d49.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
