package com.vellelin.terbaik.myapp;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file: marks KEY downloaded at PATH in the map of
 * that file (the registered one, else the file read, else a new map) and writes the file. Answers
 * SAVED, CANCELLED or ERROR, echoing the request's extras (KEY, PATH and the autoplay extras).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    static final String ACTION_SET_DOWNLOADED = "com.vellelin.terbaik.myapp.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.vellelin.terbaik.myapp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.vellelin.terbaik.myapp.extra.KEY";
    static final String EXTRA_PATH = "com.vellelin.terbaik.myapp.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            } catch (IOException e) {
                reply("ERROR", intent);
                return;
            }
        }
        map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        reply(save(map, filename), intent);
    }
}
