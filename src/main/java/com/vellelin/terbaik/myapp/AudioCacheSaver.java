package com.vellelin.terbaik.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file in the app's files dir and
 * answers SAVED, CANCELLED or ERROR, echoing the request's extras. Started as a foreground
 * service, so it shows a small notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.";

    private final String broadcastPrefix;

    private final int notificationId;

    /** Set by onDestroy: a save under way then ends as CANCELLED, leaving the file as it was. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        this("AudioCacheSaver", BROADCAST_PREFIX, 1);
    }

    AudioCacheSaver(String name, String broadcastPrefix, int notificationId) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The "audio_cache" channel is created by AudioCacheService; the id differs from its download notification.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        reply(map != null ? save(map, filename) : "ERROR", intent);
    }

    /**
     * Writes map to a temporary file that then replaces filename; returns SAVED, CANCELLED or
     * ERROR. One lock for all savers, so the last write holds the latest state of the map.
     */
    final String save(AudioCacheMap map, String filename) {
        synchronized (AudioCacheSaver.class) {
            String tempName = filename + ".tmp";
            try {
                map.write(this, tempName);
            } catch (IOException e) {
                deleteFile(tempName);
                return "ERROR";
            }
            if (destroyed) {
                deleteFile(tempName);
                return "CANCELLED";
            }
            File temp = getFileStreamPath(tempName);
            return temp.renameTo(getFileStreamPath(filename)) ? "SAVED" : "ERROR";
        }
    }

    /** Broadcasts the result, echoing the request's extras. */
    final void reply(String result, Intent request) {
        Intent reply = new Intent(broadcastPrefix + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
