/*
 * Plays one cached track at a time. onStartCommand looks up the cache map registered under the
 * intent's file name, turns the track's key into its cached file path and hands that path to play,
 * which replaces any earlier MediaPlayer. The player is released when it fails to start or when
 * the service is destroyed.
 */
package com.vellelin.terbaik.myapp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Playback service. ACTION_PLAY plays a cached track: the cache file is named by
 * AudioCacheService.EXTRA_FILENAME and the track's cache key by AudioCacheService.EXTRA_FROM_URI.
 */
public class AudioService extends Service {

    public static final String ACTION_PLAY = "com.vellelin.terbaik.myapp.AudioService.action.PLAY";

    private static final String TAG = "AudioService";

    // the playlist that tracks are played from, set by the playlist managers' worker threads
    private static volatile Playlist playlist;

    MediaPlayer player;

    /**
     * Both hooks only store the playlist; the volatile field makes a write from a worker thread
     * visible to other threads.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.getCacheMap(
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Nothing plays when no map is registered under that file name or the key extra is
            // missing.
            if (map != null && key != null) {
                play(map.getFilePath(key));
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // The earlier player is released first, so only one player holds the audio.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "Unable to play " + path, e);
            // Clearing the field after release keeps onDestroy from releasing the same player
            // twice.
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
