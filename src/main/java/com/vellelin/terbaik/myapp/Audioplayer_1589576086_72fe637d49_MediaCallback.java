package com.vellelin.terbaik.myapp;

/**
 * Passes the media info for the captured item on to the player. The errors ERROR_NO_DURATION and
 * ERROR_UNREADABLE store the reported message in errorMessage, and other codes are ignored.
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
        if(code == MediaInfoLoader.ERROR_NO_DURATION || code == MediaInfoLoader.ERROR_UNREADABLE) {
            outer.errorMessage = message;
        }
    }
}
