package com.vellelin.terbaik.myapp;

/**
 * Passes the media info for the captured item on to the player. Error codes -3 and -1 both store
 * the reported message in uptime, and other codes are ignored.
 */
final class Audioplayer_1589576086_72fe637d49$16 implements MediaInfoLoader.MediaCallback {
    final Audioplayer_1589576086_72fe637d49 outer;
    final AudioItem item;

    Audioplayer_1589576086_72fe637d49$16(Audioplayer_1589576086_72fe637d49 playerVar, AudioItem audioItem) {
        this.outer = playerVar;
        this.item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        Audioplayer_1589576086_72fe637d49.access$3300(this.outer, this.item, mediaInfo);
    }

    @Override
    public final void onError(String uptime, int statusCode) {
        if(statusCode == -3) {
            outer.uptime = uptime;
        } else if(statusCode == -1){
            outer.uptime = uptime;
        }
    }
}
