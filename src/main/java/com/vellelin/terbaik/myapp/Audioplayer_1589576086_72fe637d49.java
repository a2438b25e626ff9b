package com.vellelin.terbaik.myapp;

/**
 * The player screen under its second name: its own callbacks ($16-$19) and the fields they set.
 * Dialog 2 shows the track's location where the first screen shows its cached path.
 */
public class Audioplayer_1589576086_72fe637d49 extends Audioplayer_1589576480_7e94ca4db6 {

    // set by the $16-$19 callbacks; uptime keeps the media error
    String uptime;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;

    @Override
    MediaInfoLoader.MediaCallback mediaCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49$16(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49$17(this, item);
    }

    @Override
    Runnable timeoutCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49$18(this, item);
    }

    @Override
    Runnable failureCallback() {
        return new Audioplayer_1589576086_72fe637d49$19(this);
    }

    @Override
    String takeMediaError() {
        String error = uptime;
        uptime = null;
        return error;
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoShown;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoShown = shown;
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
