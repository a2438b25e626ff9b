/*
 * Receives metadata for one AudioItem. It closes dialog 3 and cancels the pending track-info
 * request, then fills the player's info fields from the item and the metadata. It builds the track
 * info text and swaps the track-info dialog for dialog 2.
 */
package com.vellelin.terbaik.myapp;

final class Audioplayer_1589576086_72fe637d49_MetadataCallback implements MetadataCallback {
    final Audioplayer_1589576086_72fe637d49 outer;
    final AudioItem item;

    Audioplayer_1589576086_72fe637d49_MetadataCallback(Audioplayer_1589576086_72fe637d49 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Audioplayer_1589576086_72fe637d49.cancelTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        if(metadata != null) {
            this.outer.infoArtist = metadata.artist;
            this.outer.infoAlbum = metadata.album;
            this.outer.infoGenre = metadata.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1589576086_72fe637d49.buildTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        Audioplayer_1589576086_72fe637d49.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
