package com.vellelin.terbaik.myapp;

/**
 * A track as the player screen shows it: its title, where it is served from, and the path of its
 * cached file once it is in the cache.
 */
public class AudioItem {

    public final String title;
    public final String location;
    public String path;

    public AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }
}
