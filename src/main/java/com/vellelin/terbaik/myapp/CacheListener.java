package com.vellelin.terbaik.myapp;

/**
 * Something that reports the status changes of the audio cache to one registered listener.
 */
public interface CacheListener {

    /**
     * Registers the listener that is told each status change; null unregisters it.
     */
    void setListener(CacheEventListener listener);

    interface CacheEventListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
    }
}
