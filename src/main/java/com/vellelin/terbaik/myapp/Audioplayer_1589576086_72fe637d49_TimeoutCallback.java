/*
 * Runs when reading the track info times out. It closes dialog 3, cancels the request and drops
 * the old dialog 2. It fills the info fields from the item alone, with artist, album, genre and
 * comment empty, then builds the text and shows dialog 2.
 */
package com.vellelin.terbaik.myapp;

final class Audioplayer_1589576086_72fe637d49_TimeoutCallback implements Runnable {
    final Audioplayer_1589576086_72fe637d49 outer;
    final AudioItem item;

    Audioplayer_1589576086_72fe637d49_TimeoutCallback(Audioplayer_1589576086_72fe637d49 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1589576086_72fe637d49.cancelTrackInfoRequest(this.outer);
        // Dropped before showDialog(2), so dialog 2 is rebuilt from the new text.
        Audioplayer_1589576086_72fe637d49.removeTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1589576086_72fe637d49.buildTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
