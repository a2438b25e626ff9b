package com.vellelin.terbaik.myapp;

/**
 * The player screen under its second name: its own callbacks and the fields they set.
 * Dialog 2 shows the track's location where the first screen shows its cached path.
 */
public class Audioplayer_1589576086_72fe637d49 extends Audioplayer_1589576480_7e94ca4db6 {

    // set by the callbacks
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;

    @Override
    MediaInfoLoader.MediaCallback mediaCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49_MediaCallback(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49_MetadataCallback(this, item);
    }

    @Override
    Runnable timeoutCallback(AudioItem item) {
        return new Audioplayer_1589576086_72fe637d49_TimeoutCallback(this, item);
    }

    @Override
    Runnable failureCallback() {
        return new Audioplayer_1589576086_72fe637d49_FailureCallback(this);
    }

    @Override
    String takeMediaError() {
        String error = errorMessage;
        errorMessage = null;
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
