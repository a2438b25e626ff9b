/*
 * Plays a track that the cache already holds through AudioService, starting it with the same
 * immutable PendingIntent the player screen uses for autoplay. The test registers an AudioCacheMap
 * that links a URL to a local path and gives Robolectric's media player media info for that path.
 * It then checks that the player reads the local file, that a second play intent releases the
 * first player and starts a new one, and that onDestroy releases the last player.
 */
package com.vellelin.terbaik.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsTheCachedFileAndReleasesThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String key = "http://127.0.0.1:8080/track1.wav";
        String path = "/cache/track1.wav";
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The player is later expected to read this path, not the URL, so the key must map to the
        // local file before the intent is sent.
        map.setFilePath(key, path);
        map.setFlag(key, true);
        // Registered under the name that the intent carries as EXTRA_FILENAME, so the service can
        // find this map.
        AudioCacheService.registerCacheMap("play.cache", map);
        DataSource source = DataSource.toDataSource(path);
        // ShadowMediaPlayer accepts a data source only when it has media info for it; here that is
        // 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));

        // as the player screen's autoplay PendingIntent starts it
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "play.cache")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE).send();
        AudioService service = AndroidHost.service(AudioService.class);
        // Sending the PendingIntent starts the service asynchronously, so the player field is
        // polled until it is set.
        AndroidHost.until(() -> service.player != null);
        MediaPlayer first = service.player;
        assertEquals(source, shadowOf(first).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // Playing again while a player exists must release that player (state END) before the new
        // one starts.
        AndroidHost.start(play);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = service.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}
