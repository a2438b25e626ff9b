package com.vellelin.terbaik.myapp;

/**
 * One entry of the audio cache: where its file goes, how far its download got, how much it is
 * worth keeping, and whether its file is in the cache.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int priority;
    /** True once the file has been downloaded into the cache. */
    public boolean cached;

    /**
     * An entry that is in no map, for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
