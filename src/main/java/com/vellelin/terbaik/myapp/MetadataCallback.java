package com.vellelin.terbaik.myapp;

/**
 * Receives the tags of a track, on the main thread.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
