package com.vellelin.terbaik.myapp;

/**
 * Passes the media info for the captured item on to the player. Error codes -3 and -1 both store
 * the reported message in errorMessage, and other codes are ignored.
 */
final class Audioplayer_1589576086_72fe637d49_MediaCallback implements MediaInfoLoader.MediaCallback {
    final Audioplayer_1589576086_72fe637d49 outer;
    final AudioItem item;

    Audioplayer_1589576086_72fe637d49_MediaCallback(Audioplayer_1589576086_72fe637d49 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        Audioplayer_1589576086_72fe637d49.showDuration(this.outer, this.item, mediaInfo);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3) {
            outer.errorMessage = message;
        } else if(code == -1){
            outer.errorMessage = message;
        }
    }
}
