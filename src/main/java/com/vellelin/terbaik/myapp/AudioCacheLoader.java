package com.vellelin.terbaik.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map registered under that name and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the request's extras (the file
 * name and EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.";

    /** Set by onDestroy: a load under way then ends as CANCELLED without registering its map. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
