package com.vellelin.terbaik.myapp;

/**
 * The tags read from a track; a tag the file lacks is an empty string.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
