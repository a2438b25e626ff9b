package com.vellelin.terbaik.myapp;

/**
 * What the media framework reports of a playable file.
 */
public class MediaInfo {

    /** The length of the track in milliseconds. */
    public final long duration;

    public MediaInfo(long duration) {
        this.duration = duration;
    }
}
